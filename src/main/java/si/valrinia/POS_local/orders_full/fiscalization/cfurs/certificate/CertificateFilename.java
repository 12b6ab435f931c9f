package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

/** Geslo digitalnega potrdila PKCS#12 je zapisano v imenu datoteke potrdila v obliki
 * {@code podjetje_geslo.p12}. */
public final class CertificateFilename {

    private static final String EXTENSION = ".p12";

    private CertificateFilename() {
    }

    /** @return geslo potrdila iz imena datoteke ({@code podjetje_geslo.p12})
     *  @throws Exception če datoteka ni potrdilo oblike {@code ime_geslo.p12} */
    public static String password(String certificateFile) throws Exception {

        if (certificateFile == null) {
            throw new Exception("Ime datoteke s certifikatom manjka.");
        }

        var sFileName = basename(certificateFile);

        var extAt = sFileName.toLowerCase().lastIndexOf(EXTENSION);
        if (extAt < 0) {
            throw new Exception("Datoteka \"" + sFileName + "\" ni certifikat .p12.");
        }

        // Searching backward from the extension keeps earlier underscores in the company part:
        // "moje_podjetje_abc.p12" gives "abc".
        var underscoreAt = sFileName.lastIndexOf('_', extAt);
        if (underscoreAt < 0) {
            throw new Exception(
                    "Certifikat \"" + sFileName + "\" nima gesla v imenu datoteke. Pričakovano je ime oblike podjetje_geslo.p12.");
        }

        return sFileName.substring(underscoreAt + 1, extAt);
    }

    private static String basename(String path) {
        // Accepts both '/' and '\\' as separators.
        var anyAt = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return anyAt < 0 ? path : path.substring(anyAt + 1);
    }
}
