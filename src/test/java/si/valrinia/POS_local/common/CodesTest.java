/*
 * Checks pure value rules with plain JUnit and no Android runtime: EAN check digits, parsing and
 * formatting cent amounts with a decimal comma, the FURS QR record with its control digit and how
 * an older record layout is mapped onto it, and how kiosk order numbers step and wrap inside a
 * configured range.
 */
package si.valrinia.POS_local.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

import si.valrinia.POS_local.barcode_scanning.Ean;
import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.kiosk.KioskNumberRange;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;

/** The number and code rules that documents and scans rest on. */
public class CodesTest {

    @Test
    public void eanChecksum() {
        // The EAN-13 weighting gives 4+0+3+1+3+9 = 20 plus 3×(0+6+8+3+3+3) = 69, a total of 89, so
        // the check digit is 1 and an ending of 2 fails.
        assertEquals(Ean.Check.VALID, Ean.check("4006381333931"));
        assertEquals(Ean.Check.INVALID, Ean.check("4006381333932"));
        assertEquals(Ean.Check.VALID, Ean.check("96385074"));
        // Eleven digits is neither the EAN-8 nor the EAN-13 length, so the result is NOT_EAN
        // rather than INVALID, as it is for a letter or null.
        assertEquals(Ean.Check.NOT_EAN, Ean.check("40063813339"));
        assertEquals(Ean.Check.NOT_EAN, Ean.check("40063813339a1"));
        assertEquals(Ean.Check.NOT_EAN, Ean.check(null));
    }

    @Test
    public void centsParseAndFormat() {
        // The comma is the decimal separator and the trailing currency sign is ignored; text with
        // no number, or null, parses to 0.
        assertEquals(1250, Cents.parse("12,50 €"));
        assertEquals(-305, Cents.parse("-3.05"));
        assertEquals(0, Cents.parse("abc"));
        assertEquals(0, Cents.parse(null));
        assertEquals("12,50", Cents.format(1250));
        assertEquals("-0,05", Cents.format(-5));
    }

    @Test
    public void fursQrRecordHasZoiTaxNumberDateAndControlDigit() {
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        String text = new SFurs_QRCode("ff", "12345679", date.getTime()).getQRCodeText();
        // The expected payload is the ZOI as a zero-padded 39-digit decimal, the 8-digit tax
        // number and the issue time as yyMMddHHmmss; the control digit is the digit sum mod 10.
        String payload = "000000000000000000000000000000000000255" + "12345679" + "240305140709";
        int sum = 0;
        for (char c : payload.toCharArray()) sum += c - '0';
        assertEquals(payload + sum % 10, text);
        assertEquals(SFurs_QRCode.RECORD_LENGTH, text.length());

        // The older layout has "99" between the tax number (which ends at index 47) and the time,
        // plus a trailing "0"; normalize must drop the "99" and recompute the control digit, and
        // it leaves a current record unchanged.
        String legacy = payload.substring(0, 47) + "99" + payload.substring(47) + "0";
        assertEquals(text, SFurs_QRCode.normalize(legacy));
        assertEquals(text, SFurs_QRCode.normalize(text));
    }

    @Test
    public void kioskNumbersWrapWithinTheirRange() {
        // Empty and null bounds fall back to the defaults; 0 and 199 both lead to 101, while 150
        // simply steps to 151.
        KioskNumberRange range = KioskNumberRange.of("", null);
        assertEquals(101, range.following(0));
        assertEquals(151, range.following(150));
        assertEquals(101, range.following(199));
        // A lower bound above the upper one, or an upper bound that does not parse, is replaced by
        // the default.
        KioskNumberRange bad = KioskNumberRange.of("50", "20");
        assertEquals(KioskNumberRange.DEFAULT_FROM, bad.from);
        assertEquals(KioskNumberRange.DEFAULT_TO, KioskNumberRange.of("1", "x").to);
        // A one-number range keeps returning that number.
        assertEquals(5, KioskNumberRange.of("5", "5").following(5));
    }
}
