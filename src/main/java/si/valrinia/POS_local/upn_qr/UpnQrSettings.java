/*
 * Reads the UPN QR options from persistent strings under "upn_qr_" keys and the recipient from the
 * stored invoice header map, filling in defaults for missing values. problem returns the first
 * missing or invalid item as Slovenian text, or null; UpnQrBlock uses it to skip printing.
 */
package si.valrinia.POS_local.upn_qr;

import java.util.Map;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;

public final class UpnQrSettings {

    public static final String PREFIX = "upn_qr_";

    public static final String VKLOP = PREFIX + "vklop";
    public static final String IBAN = PREFIX + "iban";
    public static final String KODA_NAMENA = PREFIX + "koda_namena";
    public static final String DNI_VALUTE = PREFIX + "dni_valute";
    public static final String NACIN_PLACILA = PREFIX + "nacin_placila";

    public static final int DEFAULT_DNI_VALUTE = 8;

    public static final String DEFAULT_KODA_NAMENA = "GDSV";
    public static final String DEFAULT_NACIN_PLACILA = "TRR";

    private static final String HEADER_NAME = "Ime podjetja";
    private static final String HEADER_ADDRESS = "Naslov";
    private static final String HEADER_POST_CODE = "Poštna številka";
    private static final String HEADER_CITY = "Mesto";

    private static final int MAX_DNI_VALUTE = 365;

    private UpnQrSettings() {}

    public static boolean isOn() {
        // Only the exact string "true" switches the feature on.
        return "true".equals( GPersistentString.Get(VKLOP) );
    }

    public static String iban() {
        return Iban.normalise( GPersistentString.Get(IBAN) );
    }

    public static String purposeCode() {
        // The code is trimmed and uppercased, and a blank value falls back to "GDSV".
        String coded = GPersistentString.Get(KODA_NAMENA).trim().toUpperCase();
        return coded.isEmpty() ? DEFAULT_KODA_NAMENA : coded;
    }

    public static int daysDue() {
        // A value that does not parse, or lies outside 0 to 365, falls back to 8 days.
        Integer dni = parseDays( GPersistentString.Get(DNI_VALUTE) );
        return dni == null ? DEFAULT_DNI_VALUTE : dni;
    }

    /**
     * Accepts 0 to 365 after trimming. Null input throws inside the try, so it returns null like
     * any other invalid text.
     */
    public static Integer parseDays(String input) {
        try {
            int dni = Integer.parseInt( input.trim() );
            return (dni >= 0 && dni <= MAX_DNI_VALUTE) ? dni : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isPurposeCode(String koda) {
        // Requires exactly four letters A to Z after trimming and uppercasing. Letters such as Č
        // do not match.
        return koda != null && koda.trim().toUpperCase().matches("[A-Z]{4}");
    }

    public static String triggerMethod() {
        String method = GPersistentString.Get(NACIN_PLACILA);
        return method.isEmpty() ? DEFAULT_NACIN_PLACILA : method;
    }

    public static void setTriggerMethod(String method) {
        GPersistentString.Set(NACIN_PLACILA, method);
    }

    /**
     * Gotovina, Kartica and Dobavnica never trigger, even when one of them is stored as the
     * trigger method. Any other value must equal the configured method or the default "TRR".
     */
    public static boolean isTrigger(String nacin) {
        if (nacin == null) return false;
        if ("Gotovina".equals(nacin)) return false;
        if ("Kartica".equals(nacin)) return false;
        if ("Dobavnica".equals(nacin)) return false;
        return triggerMethod().equals(nacin);
    }

    public static UpnQrRecipient recipient() {
        // The city line joins the postcode and city, so "1000" and "Ljubljana" give "1000
        // Ljubljana". If one is missing, trim removes the extra space.
        Map<String, String> header = PersistentMap.Get("persistInvoiceHeaderContent");

        String postna = value(header, HEADER_POST_CODE);
        String mesto = value(header, HEADER_CITY);

        return new UpnQrRecipient(
                value(header, HEADER_NAME),
                value(header, HEADER_ADDRESS),
                (postna + " " + mesto).trim(),
                iban(),
                purposeCode());
    }

    /**
     * Returns the first failed check in this order: name, address, city, IBAN presence, IBAN
     * validity, purpose code. null means the slip can be built.
     */
    public static String problem() {
        UpnQrRecipient prejemnik = recipient();

        if (prejemnik.name.isEmpty()) return "v glavi računa ni imena podjetja";
        if (prejemnik.address.isEmpty()) return "v glavi računa ni naslova";
        if (prejemnik.city.isEmpty()) return "v glavi računa ni pošte in kraja";

        if (prejemnik.iban.isEmpty()) return "IBAN prejemnika ni vpisan";
        if ( !Iban.isValidSlovenian(prejemnik.iban) ) {
            return "IBAN " + prejemnik.iban + " ni veljaven";
        }

        if ( !isPurposeCode(prejemnik.purposeCode) ) {
            return "koda namena " + prejemnik.purposeCode + " ni veljavna";
        }

        return null;
    }

    /**
     * A missing map or key gives "". Newlines become spaces so each value fits on one payload
     * line.
     */
    private static String value(Map<String, String> header, String key) {
        if (header == null) return "";
        String vrednost = header.get(key);
        return vrednost == null ? "" : vrednost.replace('\n', ' ').trim();
    }
}
