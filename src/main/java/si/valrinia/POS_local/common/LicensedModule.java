package si.valrinia.POS_local.common;

/**
 * The parts of the app a licence may allow or withhold. key is the module's name in the licence
 * file's {@code funkcije=} line.
 */
public enum LicensedModule {
    CENIKI("ceniki"),
    DOBAVNICA("dobavnica"),
    ELLYPOS("ellypos"),
    MIZE_SYNC("mize_sync"),
    UPN_QR("upn_qr");

    public final String key;

    LicensedModule(String key) {
        this.key = key;
    }
}
