package si.valrinia.POS_local.entry;

/// Decides which licence to use: the downloaded one wins over the one saved on the device,
/// and the register is refused when neither is usable.
public final class LicencePolicy {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private LicencePolicy() {
    }

    public enum Outcome {
        /// The downloaded licence is used.
        FROM_SERVER,
        /// The download was missing or empty, the licence saved on the device is being used.
        FROM_CACHE,
        /// The server answered without a licence and nothing usable is saved.
        NOT_ISSUED,
        /// The server was not reached and there is nothing saved, there is no licence.
        UNREACHABLE,
    }

    public static final class Decision {

        public final Outcome outcome;

        /// The licence text in use. Empty when the register is refused.
        public final String licence;

        private Decision(Outcome outcome, String licence) {
            this.outcome = outcome;
            this.licence = licence;
        }

        /// True when the register must be refused, whatever the reason.
        public boolean isRefusal() {
            return outcome == Outcome.NOT_ISSUED || outcome == Outcome.UNREACHABLE;
        }
    }

    /// The server's answer wins over anything saved. When nothing usable is there, a failed download
    /// gives UNREACHABLE and an empty answer NOT_ISSUED.
    public static Decision decide(String downloaded, String cached) {
        if (isUsable(downloaded)) {
            // The licence is trimmed, so the saved and parsed text has no surrounding whitespace.
            return new Decision(Outcome.FROM_SERVER, downloaded.trim());
        }
        if (isUsable(cached)) {
            return new Decision(Outcome.FROM_CACHE, cached.trim());
        }
        // Only a null download counts as unreachable. An empty or whitespace-only answer counts as
        // not issued.
        return new Decision(downloaded == null ? Outcome.UNREACHABLE : Outcome.NOT_ISSUED, "");
    }

    /**
     * Whitespace-only text counts as no licence.
     */
    private static boolean isUsable(String licence) {
        return licence != null && !licence.trim().isEmpty();
    }
}
