package si.valrinia.POS_local.kiosk;

/**
 * Short causes of the kiosk's printing and issuing problems, for the guest's done screen.
 */
final class KioskPrinting {

    /** The longest cause shown. */
    private static final int MAX_LENGTH = 120;

    private KioskPrinting() {
    }

    /**
     * The exception's message, or its class name when it has none, cut to 120 characters.
     *
     * @param problem what went wrong, may be null
     */
    static String reason(Exception problem) {
        if (problem == null) return "Neznana napaka";
        String message = problem.getMessage();
        if (message == null || message.trim().isEmpty()) message = problem.getClass().getSimpleName();
        return message.length() > MAX_LENGTH ? message.substring(0, MAX_LENGTH) : message;
    }
}
