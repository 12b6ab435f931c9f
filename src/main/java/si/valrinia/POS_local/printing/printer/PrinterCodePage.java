package si.valrinia.POS_local.printing.printer;

import com.dantsu.escposprinter.EscPosCharsetEncoding;

import java.nio.charset.Charset;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Kodna stran tiskalnika: ESC t ukaz in Java charset za pošiljanje besedila. Pri TELPO tiskalniku
 * se vedno uporabi UTF-8 brez ukaza ESC t.
 */
public final class PrinterCodePage {

    public static final String KEY = "printerKodnaStran";

    /** Brez ukaza ESC t, besedilo kot ASCII. */
    public static final String NONE = "none";

    /** Brez ukaza ESC t, besedilo kot UTF-8 (vedno pri TELPO). */
    public static final String NONE_UTF8 = "none-utf8";

    /**
     * LABELS, VALUES and CHARSETS are parallel arrays and must keep the same length and order.
     * Both CP1250 entries differ only in the ESC t number.
     */
    public static final String[] LABELS = {
            "CP852 (ESC t 18)",
            "CP1250 (ESC t 45)",
            "CP1250 (ESC t 47)",
            "CP1252 (ESC t 16)",
            "Brez ukaza ESC t (ASCII)",
            "Brez ukaza ESC t (UTF-8)"
    };

    public static final String[] VALUES = {"18", "45", "47", "16", NONE, NONE_UTF8};

    /**
     * Used when the chosen charset is not supported on the device.
     */
    private static final int FALLBACK_ID = 16;
    private static final String FALLBACK_CHARSET = "windows-1252";


    private static final String[] CHARSETS = {
            "IBM852", "windows-1250", "windows-1250", "windows-1252", "US-ASCII", "UTF-8"
    };
    /** Privzeta izbira: ESC t 18 (kodna stran CP852). */
    private static final int DEFAULT = 0;

    /** Vrednost, ko je izbrano "Brez ukaza ESC t". */
    public static final int NO_COMMAND = -1;

    private PrinterCodePage() {}

    /** ESC t id izbrane kodne strani ali NO_COMMAND. */
    public static int escPosId() {
        // Example: stored "45" gives index 1, so 45 if windows-1250 is supported, otherwise 16.
        int index = index();
        if (isNone(index)) {
            return NO_COMMAND;
        }
        return usable(index) ? number(index) : FALLBACK_ID;
    }

    /** Kodiranje besedila skupaj z ESC t ukazom; CP1252, če izbrani charset ni na voljo. */
    public static EscPosCharsetEncoding encoding() {
        int index = index();
        if (isNone(index)) {
            // Id 0 is never sent, because SilentEncoding returns an empty command.
            return new SilentEncoding(CHARSETS[index]);
        }
        return usable(index)
                ? new EscPosCharsetEncoding(CHARSETS[index], number(index))
                : new EscPosCharsetEncoding(FALLBACK_CHARSET, FALLBACK_ID);
    }

    /** Charset za pretvorbo besedila v bajte. */
    public static Charset charset() {
        int index = index();
        // For the two "none" choices this is US-ASCII or UTF-8.
        return Charset.forName(usable(index) ? CHARSETS[index] : FALLBACK_CHARSET);
    }

    public static String describe() {
        int index = index();
        if (isNone(index) || usable(index)) {
            return LABELS[index];
        }
        return LABELS[index] + " - ni na voljo, poslan CP1252";
    }

    /**
     * Telpo always gets UTF-8 without ESC t, whatever is stored. An unknown or missing stored
     * value falls back to DEFAULT (CP852, ESC t 18).
     */
    private static int index() {
        if (PrinterType.isTelpo()) {
            return indexOf(NONE_UTF8);
        }
        String stored = GPersistentString.Get(KEY);
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(stored)) {
                return i;
            }
        }
        return DEFAULT;
    }

    private static int indexOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) {
                return i;
            }
        }
        return DEFAULT;
    }

    /**
     * Only reached for numeric entries; the catch falls back to 16.
     */
    private static int number(int index) {
        try {
            return Integer.parseInt(VALUES[index]);
        } catch (NumberFormatException e) {
            return FALLBACK_ID;
        }
    }

    private static boolean usable(int index) {
        try {
            // Illegal charset names throw instead of returning false, hence the catch.
            return Charset.isSupported(CHARSETS[index]);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNone(int index) {
        return NONE.equals(VALUES[index]) || NONE_UTF8.equals(VALUES[index]);
    }

    /** Pri izbiri "Brez ukaza ESC t" se ne pošlje noben ukaz, samo kodirano besedilo. */
    private static final class SilentEncoding extends EscPosCharsetEncoding {

        private static final byte[] NOTHING = new byte[0];

        SilentEncoding(String charsetName) {
            super(charsetName, 0);
        }

        @Override
        public byte[] getCommand() {
            return NOTHING;
        }
    }
}
