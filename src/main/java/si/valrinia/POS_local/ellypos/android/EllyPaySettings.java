/*
 * Reads the card-terminal integration settings from persistent string storage and decides whether
 * a given payment method should hand the payment to the terminal. triggerMethod supplies the
 * method stored under NACIN_PLACILA. startsTerminal combines that method with the licence check
 * and with validateEllySettings, which needs the integration flag to be exactly "true" and every
 * connection field to be non-blank.
 */
package si.valrinia.POS_local.ellypos.android;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.persistent.GPersistentString;

public final class EllyPaySettings {

    public static final String NACIN_PLACILA = "ELLYPOS_NACIN_PLACILA";
    public static final String INTEGRACIJA_ELLYPOS = "INTEGRACIJA_ELLYPOS";
    public static final String ELLYPOS_URL = "ELLYPOS_URL";
    public static final String TERMINAL_ID = "TERMINAL_ID";
    public static final String ECR_ID = "ECR_ID";
    public static final String ECR_SECRET = "ECR_SECRET";
    public static final String TIMEOUT = "TIMEOUT";

    private EllyPaySettings() {}

    public static String triggerMethod() {
        String method = GPersistentString.Get(NACIN_PLACILA);

        // A blank value, "Gotovina" and "Dobavnica" all map to "Kartica", so neither of those two
        // is ever returned and only other stored values pass through unchanged.
        if (isNullOrEmpty(method)) return "Kartica";
        if ("Gotovina".equals(method)) return "Kartica";
        if ("Dobavnica".equals(method)) return "Kartica";

        return method;
    }

    public static void setTriggerMethod(String value) {
        GPersistentString.Set(NACIN_PLACILA, value);
    }

    public static boolean startsTerminal(String trigerMethod) {
        // The checks short-circuit in order, so settings are read only when the module is licensed
        // and the stored method matches.
        return Licence.allows(LicensedModule.ELLYPOS)
                && triggerMethod().equals(trigerMethod)
                && validateEllySettings();
    }

    public static boolean validateEllySettings() {
        // The comparison is case-sensitive, so a stored "TRUE" leaves the integration disabled.
        if (!"true".equals(GPersistentString.Get(INTEGRACIJA_ELLYPOS)))
            return false;

        String base = GPersistentString.Get(ELLYPOS_URL);
        String terminal = GPersistentString.Get(TERMINAL_ID);
        String ecr = GPersistentString.Get(ECR_ID);
        String secret = GPersistentString.Get(ECR_SECRET);
        String timeout = GPersistentString.Get(TIMEOUT);

        return !isNullOrEmpty(base)
                && !isNullOrEmpty(terminal)
                && !isNullOrEmpty(ecr)
                && !isNullOrEmpty(secret)
                && !isNullOrEmpty(timeout);
    }

    private static boolean isNullOrEmpty(String s) {
        // Whitespace-only values count as missing, e.g. "  " fails validation.
        return s == null || s.trim().isEmpty();
    }
}
