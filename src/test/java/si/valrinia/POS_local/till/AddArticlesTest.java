/*
 * Checks the ways the till adds articles to the open order: a touchscreen tile, the search page
 * with its plus, minus and typed quantity, the barcode gun field, an unknown code, and a camera
 * read on the order list. Each test logs in through TillSession, which seeds 1 Kava, 2 Čaj and 3
 * Sok, then opens a till and reads quantities from its cursor with TillOrder.quantityOf. The
 * camera test reaches the scanner's private callback by reflection and passes it a decoded result.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.till.TillSession.click;

import android.view.View;
import android.widget.EditText;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

@RunWith(RobolectricTestRunner.class)
public class AddArticlesTest {

    @Before
    public void logIn() {
        TillSession.logIn();
    }

    @Test
    public void tilesSearchGunAndUnknownCodeAddToTheOrder() throws Exception {
        TouchscreenSifrant layout = new TouchscreenSifrant();
        SifrantCategory drinks = new SifrantCategory("c1", "c1", "Pijače", 3);
        drinks.getTiles().add(new SifrantTile("1", "Kava"));
        layout.setCategories(new ArrayList<>(List.of(drinks)));
        // Saved before the till opens so that the Artikli page exists with this tile; without a
        // layout that page is absent.
        TouchscreenSifrantStore.save(layout);

        TillActivity till = TillSession.open().get();
        ITableCursor order = till.getCursor();

        // A touchscreen tile.
        click(TillSession.page(till, TillScreen.ARTIKLI), "Kava");
        // The tile with code 1 adds article 1 once.
        assertEquals(new BigDecimal("1"), TillOrder.quantityOf(order, "1"));

        // Search, then +, −, + and a typed quantity.
        click(till.findViewById(R.id.till_nav_dock), "Iskanje");
        View iskanje = TillSession.page(till, TillScreen.ISKANJE);
        // The search field is the shown EditText with empty text, which withText with an empty
        // string finds.
        EditText query = (EditText) TillSession.withText(iskanje, "").stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        // caj without the caron still finds Čaj, article 2.
        query.setText("caj");
        TillSession.idle();
        // click needs exactly one shown +, so the search must show Čaj's row alone.
        click(iskanje, "+");
        assertEquals(new BigDecimal("1"), TillOrder.quantityOf(order, "2"));
        // The U+2212 minus on Čaj's row lowers its quantity from 1 to 0.
        click(caj(iskanje), "\u2212");
        // signum checks for zero whatever the BigDecimal's scale, where equals would also compare
        // scale.
        assertEquals(0, TillOrder.quantityOf(order, "2").signum());
        click(caj(iskanje), "+");
        // Clicking the shown quantity 1 opens a dialog whose field shows 1; the field is set to 4
        // and confirmed with button1, the positive button.
        click(caj(iskanje), "1");
        ((EditText) TillSession.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1")
                .get(0)).setText("4");
        TillSession.dialogButton(android.R.id.button1);
        assertEquals(new BigDecimal("4"), TillOrder.quantityOf(order, "2"));

        // The barcode gun types into its field.
        EditText gun = till.findViewById(R.id.till_barcode_gun);
        // 3830000000017 is article 1's barcode in TillSession; setting the text alone, with no
        // enter key, adds Kava again, from 1 to 2.
        gun.setText("3830000000017");
        TillSession.await(() -> TillOrder.quantityOf(order, "1").intValue() == 2);
        assertEquals(new BigDecimal("2"), TillOrder.quantityOf(order, "1"));

        // An unknown code is named in a message and changes nothing.
        gun.setText("999");
        // The message comes after a delay, so the test waits for it.
        TillSession.await(() -> TillSession.dialogMessage() != null);
        assertTrue(TillSession.dialogMessage().startsWith("Artikla 999 ni v sifrantu artiklov."));
        // Still two lines, Kava and Čaj, so the unknown code added nothing.
        assertEquals(2, order.getOrderList().size());
    }

    /**
     * Runs with a 600dp wide, 1000dp tall configuration and opens straight on the order list, with
     * the camera setting on and the permission granted, so the scanner preview is shown.
     */
    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void cameraScanOnTheOrderListAddsTheArticle() throws Exception {
        // Stores VKLOPI under kamera before the till opens; the visible-preview check below
        // depends on it.
        GPersistentString.Set("kamera", "VKLOPI");
        // The beep after a read plays a sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TillActivity till = TillSession.open(TillActivity.openOnSeznam(RuntimeEnvironment.getApplication())).get();

        FrameLayout preview = till.findViewById(R.id.till_barcode_scanner_parent);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview frame's first child is the scanner view.
        DecoratedBarcodeView camera = (DecoratedBarcodeView) preview.getChildAt(0);
        // What the decoder hands on once it has read a code from the camera.
        Field decoded = BarcodeView.class.getDeclaredField("callback");
        decoded.setAccessible(true);
        ((BarcodeCallback) decoded.get(camera.getBarcodeView())).barcodeResult(new BarcodeResult(
                new Result("3", null, null, BarcodeFormat.QR_CODE), null));
        TillSession.idle();
        assertEquals(new BigDecimal("1"), TillOrder.quantityOf(till.getCursor(), "3"));
        // Sok shows once on the order list page.
        assertEquals(1, TillSession.withText(TillSession.page(till, TillScreen.SEZNAM), "Sok").size());
    }

    /** The search result row of Čaj. */
    private static View caj(View iskanje) {
        // The Čaj text's grandparent is the row that holds its buttons.
        return (View) TillSession.withText(iskanje, "Čaj").get(0).getParent().getParent();
    }
}
