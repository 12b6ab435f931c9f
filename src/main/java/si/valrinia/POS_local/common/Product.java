package si.valrinia.POS_local.common;

/**
 * What is being installed.
 */
public final class Product {
    private Product() {
    }

    /** Taxphone and Kiosk fiscalize; Birobox does not. */
    public static boolean fiscalizes() {
        return isTaxphone() || isKiosk();
    }

    public static boolean isTaxphone() {
        return "taxphoneTest".startsWith("taxphone");
    }

    public static boolean isKiosk() {
        return "taxphoneTest".startsWith("kiosk");
    }

    public static boolean isBirobox() {
        return "taxphoneTest".startsWith("birobox");
    }

    /** False for Test builds. */
    public static boolean isProduction() {
        return !"taxphoneTest".endsWith("Test");
    }
}
