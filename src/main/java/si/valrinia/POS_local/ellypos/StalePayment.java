package si.valrinia.POS_local.ellypos;

public final class StalePayment {

    private StalePayment() {}

    /** Statuses of a payment that is still open. */
    public static boolean isOpen(String status) {
        if (status == null) return false;
        String s = status.trim().toUpperCase();
        // CANCEL_REQUESTED counts as open too. Matching ignores case and surrounding spaces.
        return s.equals("ACCEPTED")
                || s.equals("PENDING")
                || s.equals("IN_PROGRESS")
                || s.equals("CANCEL_REQUESTED");
    }

    /** Whether a cancellation has been requested for the payment. */
    public static boolean isCancelRequested(String status) {
        return status != null && status.trim().equalsIgnoreCase("CANCEL_REQUESTED");
    }
}
