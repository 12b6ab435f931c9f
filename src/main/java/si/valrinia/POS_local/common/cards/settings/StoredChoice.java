package si.valrinia.POS_local.common.cards.settings;

import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * A card whose chosen value is kept by name in
 * {@link GPersistentString}.
 */
public final class StoredChoice {

    private StoredChoice() {
    }

    /**
     * A card on or off, kept by name as {@code onValue} or
     * {@code offValue}. It reads and writes that one preference.
     *
     * @param defaultOn what is on when nothing has been chosen yet
     */
    public static CardItem toggle(String title,
                                  final String key,
                                  final String offValue,
                                  final String onValue,
                                  final boolean defaultOn) {
        return toggle(title, key, offValue, onValue, defaultOn, null);
    }

    /**
     * As {@link #toggle(String, String, String, String, boolean)}, and
     * run when the value changes.
     */
    public static CardItem toggle(String title,
                                  final String key,
                                  final String offValue,
                                  final String onValue,
                                  final boolean defaultOn,
                                  final Runnable afterChange) {

        return CardItem
            .toggle(title,
                new CardItem.Switched() {
                @Override
                public boolean read() {
                    // Read from the preference each time the card is drawn, so a change made
                    // elsewhere shows here too.
                    return isOn(key, onValue, defaultOn);
                }
            },
                new CardItem.OnSwitched() {
                @Override
                public void switched(boolean on) {
                    // Only a chosen value is written and defaultOn is never stored. Until the
                    // first toggle, the key stays empty and keeps following defaultOn.
                    GPersistentString.Set(key, on ? onValue : offValue);
                    if (afterChange != null)
                        afterChange.run();
                }
            });
    }

    /**
     * Whether the toggle under {@code key} reads as on, falling back
     * to {@code defaultOn} when it was never chosen. Any stored value
     * that is not {@code onValue} counts as off.
     */
    public static boolean isOn(String key, String onValue, boolean defaultOn) {

        String stored = GPersistentString.Get(key);

        // An empty stored value reads as defaultOn. An empty onValue or offValue therefore cannot
        // be told apart from never chosen.
        if (stored.isEmpty()) return defaultOn;

        return stored.equals(onValue);
    }

    /**
     * A choice among {@code labels}, stored as the matching entry of
     * {@code values}. An unknown stored value shows as the first one.
     */
    public static CardItem of(String title,
                              final String key,
                              final String[] labels,
                              final String[] values) {
        return of(title, key, labels, values, null);
    }

    /**
     * As {@link #of(String, String, String[], String[])}, and run
     * when the value changes.
     */
    public static CardItem of(String title,
                              final String key,
                              final String[] labels,
                              final String[] values,
                              final Runnable afterChange) {

        // labels[i] is shown for values[i], so both arrays must match in length and order.
        final List<String> stored = Arrays.asList(values);

        return CardItem
            .choice(title,
                labels,
                new CardItem.Selection() {
                @Override
                public int read() {

                    int index = stored.indexOf(GPersistentString.Get(key));

                    // A missing or unknown stored value shows as the first label but is not
                    // written back until the user chooses. For example, with values {"a","b"} and
                    // "c" stored, the first label shows while "c" stays stored.
                    return index < 0 ? 0 : index;
                }
            },
                new CardItem.OnChosen() {
                @Override
                public void chosen(int index) {
                    // index comes from the labels list, so it must also be a valid position in
                    // values.
                    GPersistentString.Set(key, values[index]);
                    if (afterChange != null)
                        afterChange.run();
                }
            });
    }
}
