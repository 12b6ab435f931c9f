package si.valrinia.POS_local.kiosk;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The kiosk's settings as KioskNastavitveActivity stores them, with their defaults.
 */
final class KioskSettings {

    static final String DEFAULT_WELCOME = "Dobrodošli!";

    /** Seconds without a touch before an unfinished order is dropped. */
    static final int DEFAULT_IDLE_SECONDS = 90;

    private KioskSettings() {
    }

    static String welcome() {
        String stored = GPersistentString.Get("kioskcfg_welcome");
        return stored.trim().isEmpty() ? DEFAULT_WELCOME : stored;
    }

    static int idleSeconds() {
        try {
            int seconds = Integer.parseInt(GPersistentString.Get("kioskcfg_idle_seconds").trim());
            return seconds >= 1 ? seconds : DEFAULT_IDLE_SECONDS;
        } catch (NumberFormatException unset) {
            return DEFAULT_IDLE_SECONDS;
        }
    }

    static KioskNumberRange numberRange() {
        return KioskNumberRange.of(GPersistentString.Get("kioskcfg_number_from"),
                GPersistentString.Get("kioskcfg_number_to"));
    }

    /** The test setting "Kartica brez terminala": a card payment is taken as paid without the terminal. */
    static boolean cardWithoutTerminal() {
        return StoredChoice.isOn("kioskcfg_test_card", "DA", false);
    }

    static KioskUpsellRule upsellRule() {
        return new KioskUpsellRule(StoredChoice.isOn("kioskcfg_upsell", "DA", false),
                KioskUpsellRule.split(GPersistentString.Get("kioskcfg_upsell_triggers")),
                KioskUpsellRule.split(GPersistentString.Get("kioskcfg_upsell_suggests")));
    }
}
