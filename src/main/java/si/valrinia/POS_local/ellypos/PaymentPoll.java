package si.valrinia.POS_local.ellypos;

/** Server status + timeout rules, pure functions. */
public final class PaymentPoll {

    private PaymentPoll() {}

    /** Extra time added past the terminal deadline. */
    static final long GRACE_MILLIS = 30_000L;

    /** Lower bound for the value returned by timeoutMillis. */
    static final long MINIMUM_TIMEOUT_MILLIS = 60_000L;

    public static boolean succeeded(String status) {
        return status != null && status.trim().equalsIgnoreCase("SUCCESS");
    }

    /**
     * A status in neither set, including null and unknown values, gives false from both succeeded
     * and failed.
     */
    public static boolean failed(String status) {
        if (status == null) return false;
        String s = status.trim().toUpperCase();
        return s.equals("FAILURE")
                || s.equals("DECLINED")
                || s.equals("CANCELLED")
                || s.equals("CANCELED")
                || s.equals("EXPIRED")
                || s.equals("TIMEOUT");
    }

    /** How long to keep polling client-side before giving up. */
    public static long timeoutMillis(int terminalTimeoutSeconds) {
        // For example, 90 s gives 120 000 ms. 10 s gives 40 000 ms, which is raised to 60 000 ms.
        // A negative value counts as 0.
        long millis = Math.max(0, terminalTimeoutSeconds) * 1_000L + GRACE_MILLIS;
        return Math.max(MINIMUM_TIMEOUT_MILLIS, millis);
    }
}
