/*
 * Builds and parses the UPN QR payload: 20 newline-terminated fields with "UPNQR" at index 0, the
 * named indexes for the filled fields, and "" for the rest. The last field is the zero-padded
 * count of all characters before it. of rejects an empty invoice number, a negative amount and an
 * invalid IBAN with IllegalArgumentException. Text fields are flattened to one line and cut to
 * their maximum length.
 */
package si.valrinia.POS_local.upn_qr;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.data.sqlite.migration.Money;

public final class UpnQrContent {

    public static final String REFERENCE_MODEL = "SI00";

    public static final Charset CHARSET = Charset.forName("ISO-8859-2");

    public static final int FIELDS = 20;
    public static final int MAX_BYTES = 411;

    public static final int PURPOSE_CODE = 11;
    public static final int PURPOSE = 12;
    public static final int DUE_DATE = 13;
    public static final int RECIPIENT_IBAN = 14;
    public static final int REFERENCE = 15;
    public static final int RECIPIENT_NAME = 16;
    public static final int RECIPIENT_ADDRESS = 17;
    public static final int RECIPIENT_CITY = 18;
    public static final int AMOUNT = 8;

    private static final String HEADER = "UPNQR";
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    static final int AMOUNT_DIGITS = 11;
    static final int NAME_MAX = 33;
    static final int ADDRESS_MAX = 33;
    static final int CITY_MAX = 33;
    static final int REFERENCE_MAX = 26;
    static final int PURPOSE_MAX = 42;
    static final int PURPOSE_CODE_MAX = 4;

    private UpnQrContent() {}

    public static String of(
            double znesek,
            String brojRacuna,
            String davcnaStevilka,
            int year,
            Date datumPlacila,
            UpnQrRecipient prejemnik) {

        // Dashes are removed, so "12-3-45" becomes "12345". A null or empty result throws.
        String stevilka = brojRacuna == null ? "" : brojRacuna.replace("-", "").trim();
        if (stevilka.isEmpty()) {
            throw new IllegalArgumentException("Račun nima številke.");
        }

        long cents = Money.toCents(znesek);
        if (cents < 0) throw new IllegalArgumentException("Znesek je negativen: " + znesek);

        if ( !Iban.isValidSlovenian(prejemnik.iban) ) {
            throw new IllegalArgumentException("IBAN ni veljaven: " + prejemnik.iban);
        }

        // 19 data fields; the block length is appended as the last field
        List<String> polje = new ArrayList<>( Collections.nCopies(19, "") );

        polje.set(0, HEADER);
        polje.set(AMOUNT, amountField(cents));
        polje.set(PURPOSE_CODE, field(prejemnik.purposeCode, PURPOSE_CODE_MAX));

        // The purpose text uses the fiscal number when it is non-blank, and the cleaned invoice
        // number otherwise.
        boolean davcna = davcnaStevilka != null && !davcnaStevilka.trim().isEmpty();
        polje.set(PURPOSE, field(purpose(davcna ? davcnaStevilka.trim() : stevilka),
                PURPOSE_MAX));

        // Locale.ROOT keeps the date digits and separators independent of the device locale.
        polje.set(DUE_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(datumPlacila));
        polje.set(RECIPIENT_IBAN, Iban.normalise(prejemnik.iban));
        // The reference is "SI00" plus the cleaned number, a dash and the year, cut to 26
        // characters.
        polje.set(REFERENCE, field( reference(stevilka, year), REFERENCE_MAX));
        polje.set(RECIPIENT_NAME, field(prejemnik.name, NAME_MAX));
        polje.set(RECIPIENT_ADDRESS, field(prejemnik.address, ADDRESS_MAX));
        polje.set(RECIPIENT_CITY, field(prejemnik.city, CITY_MAX));

        StringBuilder blok = new StringBuilder();
        for (String v : polje) blok.append(v).append('\n');

        // The count is taken in characters and includes each field's newline, so 87 characters
        // become "087".
        blok.append( String.format(Locale.ROOT, "%03d", blok.length()) ).append('\n');

        return blok.toString();
    }

    public static String[] fields(String koda) {
        // The limit of -1 keeps trailing empty strings so the indexes stay aligned. A payload from
        // of ends in a newline, so this yields 21 elements, the last one empty.
        return koda.split("\n", -1);
    }

    /**
     * Calendar.add rolls over month and year ends, so 5 days after the 30th lands in the next
     * month.
     */
    public static Date dueDate(Date datumRacuna, int dni) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(datumRacuna);
        cal.add(Calendar.DAY_OF_MONTH, dni);
        return cal.getTime();
    }

    /**
     * Left-pads the cents with zeros to 11 digits, so 12345 becomes "00000012345". More than 11
     * digits throws.
     */
    static String amountField(long cents) {
        String digits = Long.toString(cents);
        if (digits.length() > AMOUNT_DIGITS) {
            throw new IllegalArgumentException("Znesek je prevelik za UPN: " + cents);
        }

        StringBuilder out = new StringBuilder();
        for (int x = digits.length(); x < AMOUNT_DIGITS; x++) out.append('0');
        out.append(digits);
        return out.toString();
    }

    static String purpose(String davcnaStevilka) {
        return "Plačilo računa " + davcnaStevilka;
    }

    static String reference(String stevilka, int year) {
        return REFERENCE_MODEL + stevilka + "-" + year;
    }

    /**
     * Replaces CR and LF with spaces and trims. After a cut at max it trims again so no trailing
     * space is left. Null becomes "".
     */
    static String field(String value, int max) {
        if (value == null) return "";
        String enVrstica = value.replace('\r', ' ').replace('\n', ' ').trim();
        return enVrstica.length() <= max ? enVrstica
                                         : enVrstica.substring(0, max).trim();
    }
}
