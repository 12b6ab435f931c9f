/*
 * Checks when a UPN QR block is added to a printed receipt and what it holds. After the invoice
 * header and the UpnQrSettings values are stored, one TRR invoice is run through each condition:
 * switched off, switched on, cash payment, storno, a rejected purpose code, and a cached licence
 * without and then with upn_qr. Each disabling condition must give an empty list, and the enabled
 * cases must give a block of the same size.
 */
package si.valrinia.POS_local.upn_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.entry.LicenceCheck;
import si.valrinia.POS_local.printing.PrintBench;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

@RunWith(RobolectricTestRunner.class)
public class UpnQrBlockTest {

    @Test
    public void blockFollowsLicenceSwitchMethodStornoAndSettings() {
        Map<String, String> head = new HashMap<>();
        head.put("Ime podjetja", "Trgovina Lipa d.o.o.");
        head.put("Naslov", "Cankarjeva 5");
        head.put("Poštna številka", "1000");
        head.put("Mesto", "Ljubljana");
        // The header is stored under this key; its postal code and city reappear joined in the QR
        // recipient-city field.
        PersistentMap.Set("persistInvoiceHeaderContent", head);
        GPersistentString.Set(UpnQrSettings.IBAN, "SI56191000000123438");
        GPersistentString.Set(UpnQrSettings.DNI_VALUTE, "10");

        OrderViewModel trr = PrintBench.invoice("TRR");
        // While VKLOP is unset the block is empty, even for a bank-transfer (TRR) invoice.
        assertTrue("switched off", UpnQrBlock.forRacun(trr, "P1-B1-15", 32).isEmpty());
        GPersistentString.Set(UpnQrSettings.VKLOP, "true");

        List<String> block = UpnQrBlock.forRacun(trr, "P1-B1-15", 32);
        assertTrue(block.contains("Rok plačila: 12.03.2026"));
        assertTrue(block.contains("ZNESEK EUR: 25,00"));
        // The block's last line carries the QR payload; contentOf extracts it and fields splits it
        // into fields read by index.
        String[] qr = UpnQrContent.fields(UpnQrCode.contentOf(block.get(block.size() - 1)));
        // 25,00 € is written as 2500 cents padded with zeros to eleven digits.
        assertEquals("00000002500", qr[UpnQrContent.AMOUNT]);
        assertEquals("SI00 15-2026", UpnQrBlock.spacedReference(qr[UpnQrContent.REFERENCE]));
        assertEquals("1000 Ljubljana", qr[UpnQrContent.RECIPIENT_CITY]);

        GPersistentString.Set(UpnQrSettings.NACIN_PLACILA, "Gotovina");
        // A cash invoice gets no block while the payment-method setting is Gotovina; the setting
        // is then put back to TRR.
        assertTrue("cash", UpnQrBlock.forRacun(PrintBench.invoice("Gotovina"), "P1-B1-15", 32).isEmpty());
        GPersistentString.Set(UpnQrSettings.NACIN_PLACILA, "TRR");
        trr.setIsStornoInvoice(true);
        assertTrue("storno", UpnQrBlock.forRacun(trr, "P1-B1-15", 32).isEmpty());
        trr.setIsStornoInvoice(false);

        GPersistentString.Set(UpnQrSettings.KODA_NAMENA, "GD5V");
        // GD5V is rejected as a purpose code; the setting is cleared again so the licence checks
        // that follow depend only on the licence.
        assertTrue("bad purpose code", UpnQrBlock.forRacun(trr, "P1-B1-15", 32).isEmpty());
        GPersistentString.Set(UpnQrSettings.KODA_NAMENA, "");

        // The licence as the login's licence check keeps it.
        GPersistentString.Set(LicenceCheck.CACHE_KEY, "2030-12-31\nfunkcije=ceniki, dobavnica");
        // The cached licence holds an expiry line and a funkcije list; without upn_qr the block is
        // dropped, and adding upn_qr restores a block of the earlier size.
        assertTrue("licence without UPN QR", UpnQrBlock.forRacun(trr, "P1-B1-15", 32).isEmpty());
        GPersistentString.Set(LicenceCheck.CACHE_KEY, "2030-12-31\nfunkcije=ceniki, upn_qr");
        assertEquals(block.size(), UpnQrBlock.forRacun(trr, "P1-B1-15", 32).size());
    }
}
