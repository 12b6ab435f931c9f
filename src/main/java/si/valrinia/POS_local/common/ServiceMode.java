package si.valrinia.POS_local.common;

/**
 * Service mode lets imported articles and partners be edited. It is switched on with the service
 * code and stays on until the next login.
 */
public final class ServiceMode {

    private static volatile boolean on;

    private ServiceMode() {
    }

    public static boolean isOn() {
        return on;
    }

    public static void switchOn() {
        on = true;
    }

    public static void switchOff() {
        on = false;
    }
}
