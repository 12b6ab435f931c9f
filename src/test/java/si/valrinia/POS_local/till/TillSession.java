package si.valrinia.POS_local.till;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentArticlesCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncWatcher;

/** The state the operator login leaves behind (EntryActivity.onVstop), then the till itself. */
public final class TillSession {

    /** The data service account key: tax number and password. */
    public static final String ACCOUNT = "12345679_geslo";

    private TillSession() {
    }

    /** Articles 1 Kava 1,50 (barcode 3830000000017), 2 Čaj 2,00, 3 Sok 3,00; partner Podjetje d.o.o. */
    public static void logIn() {
        // Tills of earlier tests stay subscribed to the process-wide event bus and sweeps.
        for (TillActivity old : opened) EventBus.getDefault().unregister(old);
        opened.clear();
        ValriniaSyncWatcher.stopWatching();
        GPersistentApiKey.Set(ACCOUNT);
        // Activated against the data service, importing everything from it.
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        // The import's cache of the article pages, as DataStoreSetup leaves it.
        DllData page = ArticleRowMapper.toSifrant(List.of(article("1", "Kava", "1,50", "3830000000017"),
                article("2", "Čaj", "2,00", ""), article("3", "Sok", "3,00", "")));
        GPersistentArticlesCodeList.SetPages(1);
        GPersistentArticlesCodeList.Set(GsonProvider.get().toJson(page), 1);
        PartnerRecord partner = new PartnerRecord();
        partner.setCode("P1");
        partner.setName("Podjetje d.o.o.");
        partner.setTaxNumber("12345678");
        partner.setStreet("Cesta 1");
        partner.setPostCode("1000");
        partner.setCity("Ljubljana");
        GPersistentBuyersCodeList.SetPages(1);
        GPersistentBuyersCodeList.Set(GsonProvider.get().toJson(PartnerRowMapper.toSifrant(List.of(partner))), 1);

        ValriniaOperater operater = new ValriniaOperater();
        operater.username = "1";
        operater.password = "1";
        operater.taxnum = "12345679";
        operater.admin = true;
        GGlobals.vpisaniOperater = operater;
        GGlobals.buyerSetIndex = -1;
        TouchscreenSifrantStore.invalidate();
        PriceLists.invalidate();
        Permissions.loadFor(GGlobals.APPLICATION_CONTEXT, operater.username, operater.admin);
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
    }

    private static ArticleRecord article(String code, String name, String price, String barcode) {
        ArticleRecord record = new ArticleRecord();
        record.setCode(code);
        record.setName(name);
        record.setPrice(price);
        record.setBarcode(barcode);
        record.setTaxRate("22");
        record.setUnit("kos");
        record.setHasPrice(true);
        return record;
    }

    private static final List<TillActivity> opened = new ArrayList<>();

    public static ActivityController<TillActivity> open() {
        return open(null);
    }

    public static ActivityController<TillActivity> open(Intent intent) {
        ActivityController<TillActivity> till = Robolectric.buildActivity(TillActivity.class, intent).setup();
        opened.add(till.get());
        idle();
        return till;
    }

    /** The view of a till page. */
    public static View page(TillActivity till, TillScreen screen) {
        return till.getSupportFragmentManager().findFragmentByTag("f" + screen.ordinal()).getView();
    }

    public static void idle() {
        // A frame later, so views laid out anew show their children.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** The shown views under root whose text is exactly this. */
    public static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, found);
        }
    }

    /** Clicks the one shown view with this text (or its clickable parent). */
    public static void click(View root, String text) {
        List<TextView> found = withText(root, text);
        if (found.size() != 1) throw new AssertionError(found.size() + " views show '" + text + "'");
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The message of the dialog on show, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Clicks a button of the dialog on show (android.R.id.button1 is the positive one). */
    public static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }
}
