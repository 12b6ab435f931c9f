/*
 * Produces a short per-device identifier made only of ASCII letters, digits, hyphens and
 * underscores. id() first asks for the electronic device id in the stored FURS fiscal data. When
 * that is absent, blank, "TEST" or its lookup throws, id() falls back to an eight-character random
 * id that is created once and stored for later calls. Whichever value wins passes through
 * sanitize.
 */
package si.valrinia.POS_local.logging;

import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/** Short per-device id: the FURS electronic device id, else a stored random one. */
final class LogDevice {

    private static final String PREF = "device_log_id";

    private LogDevice() {
    }

    static String id() {
        String furs = fromFursData();
        // A non-empty FURS id always takes precedence over the stored random id.
        if (!furs.isEmpty()) return sanitize(furs);
        return sanitize(minted());
    }

    private static String fromFursData() {
        try {
            // Any exception here, including one from Get, turns into an empty result, so id()
            // falls back instead of failing.
            if (!GPersistentFursData.Is()) return "";
            FursFiscalData data = GPersistentFursData.Get("printing");
            String deviceId = data == null ? null : data.getElectronicDeviceId();
            // A value of exactly "TEST" counts as no id, just like null or whitespace.
            return deviceId == null || deviceId.trim().isEmpty() || deviceId.equals("TEST")
                    ? "" : deviceId.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String minted() {
        String existing = GPersistentString.Get(PREF, PREF);
        // A previously stored id is reused, so the fallback stays the same across calls once it
        // has been written.
        if (!existing.isEmpty()) return existing;
        // The first eight characters of a random UUID string are hex digits, because the first
        // group before the dash is eight long.
        String generated = UUID.randomUUID().toString().substring(0, 8);
        GPersistentString.Set(PREF, PREF, generated);
        return generated;
    }

    private static String sanitize(String value) {
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each disallowed character becomes one underscore, so the length is kept: "AB 12/3"
            // becomes "AB_12_3".
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '-' || c == '_';
            safe.append(allowed ? c : '_');
        }
        // The result is empty only when the input was empty, since the length is kept.
        return safe.length() == 0 ? "blagajna" : safe.toString();
    }
}
