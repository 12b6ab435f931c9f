package si.valrinia.POS_local.mail;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/** The Z report mail recipients, as the settings card "Z obračun po e-pošti" stores them. */
public final class ZObracunMailSettings {

    static final String KEY = "obracun_mail_recipients";

    private ZObracunMailSettings() {
    }

    /** The typed recipients, comma separated; "" when none are set. */
    public static String recipients() {
        return GPersistentString.Get(KEY);
    }
}
