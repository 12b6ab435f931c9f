/*
 * Walks the UPN QR settings screen from an unconfigured state to one where a receipt paid by
 * transfer carries the QR block, then prints such a receipt through PrintOrderOperation to a
 * PrintBench Bluetooth printer. Until the invoice header has a company name, an IBAN is stored and
 * a payment method is picked, the screen reports why the QR would not be printed. Each step
 * supplies one of these and checks the message that follows. The final checks read the printed
 * text and the copy counter stored with the order.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.printing.PrintBench.await;
import static si.valrinia.POS_local.printing.PrintBench.click;
import static si.valrinia.POS_local.printing.PrintBench.find;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.order_finishing.printing.PrintOrderOperation;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.PrintBench;

@RunWith(RobolectricTestRunner.class)
public class UpnQrNastavitveActivityTest {

    private PrintBench printer;

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    @Test
    public void settingsPutTheUpnQrOnAReceiptPaidByTransfer() throws Exception {
        // The Bluetooth settings route the receipt to the bench, and the payment method added
        // below gives the screen a method to pick later.
        printer = PrintBench.pairedPrinter("RPP02N");
        GPersistentString.Set("printerTip", "bluetooth");
        GPersistentString.Set("printer", PrintBench.ADDRESS);
        PaymentMethods.add("Nakazilo", "");
        UpnQrNastavitveActivity screen = Robolectric.buildActivity(UpnQrNastavitveActivity.class).setup().get();

        click(screen, "Natisni UPN QR pri plačilu s TRR");
        assertNotNull(find(screen, "Ne bo natisnjen: v glavi računa ni imena podjetja."));

        Map<String, String> head = new HashMap<>();
        head.put("Ime podjetja", "Trgovina Lipa d.o.o.");
        head.put("Naslov", "Cankarjeva 5");
        head.put("Poštna številka", "1000");
        head.put("Mesto", "Ljubljana");
        // The header map is stored directly, so refresh must be called before the screen shows it.
        // The address line joins name, street, postal code and city with a comma and a space
        // between the parts.
        PersistentMap.Set(ADocumentRenderer.PERSIST_INVOICE_HEADER, head);
        screen.refresh();
        assertNotNull(find(screen, "Trgovina Lipa d.o.o., Cankarjeva 5, 1000 Ljubljana"));
        assertNotNull(find(screen, "Ne bo natisnjen: IBAN prejemnika ni vpisan."));

        click(screen, "IBAN prejemnika");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The IBAN is typed in lower case with spaces; it must be stored in upper case with the
        // spaces removed.
        PrintBench.first(dialog.getWindow().getDecorView(), EditText.class).setText("si56 1910 0000 0123 438");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click handling finish before the stored value
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SI56191000000123438", GPersistentString.Get("upn_qr_iban"));

        click(screen, "Nakazilo");
        assertEquals("Nakazilo", GPersistentString.Get("upn_qr_nacin_placila"));
        // Once a payment method is chosen, no not-printed reason is left on the screen.
        assertTrue(find(screen, "Ne bo natisnjen") == null);

        OrderViewModel invoice = PrintBench.invoice("Nakazilo");
        OrderStore store = OrderStore.Factory.getStore(screen);
        // The order is saved before printing, so the store can report the copy number afterwards.
        store.saveOrder(invoice);
        new PrintOrderOperation(screen, true, PrintBench.premise(), null).Execute(new HashMap<>(), invoice);
        // The wait keys on a GS v 0 raster-image command header in the captured bytes, and only
        // then is the text checked.
        await("the receipt on paper", () -> PrintBench.contains(printer.bytes(), new byte[]{0x1D, 'v', 0x30, 0, 48, 0}));
        String paper = printer.text(Charset.forName("IBM852"));
        // Each expected line must appear in the IBM852 text: the receipt number, the QR heading,
        // the IBAN grouped by four, the reference, the purpose and the amount.
        for (String printed : new String[]{"RAČUN P1-B1-15", "PLAČILO PO UPN QR", "SI56 1910 0000 0123 438",
                "Sklic: SI00 15-2026", "Namen: Plačilo računa P1-B1-15", "ZNESEK EUR: 25,00"}) {
            assertTrue(printed + " in " + paper, paper.contains(printed));
        }
        // Printing sets the stored order's copy number to 1. This is polled, because the write
        // need not be done when the paper output is.
        await("the print recorded", () -> Integer.valueOf(1).equals(store.getOrderById(invoice.getId()).getStevilkaKopije()));
    }
}
