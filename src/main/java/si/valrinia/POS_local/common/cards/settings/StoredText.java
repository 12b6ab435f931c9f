package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * A card that keeps one piece of typed text under a preference key
 * and shows it back as its subtitle.
 */
public final class StoredText {

    private static final String UNSET = "Ni nastavljeno";

    /**
     * Always six discs, whatever the secret, so its length is not shown either.
     */
    private static final String HIDDEN = "••••••";

    private StoredText() {
    }

    /**
     * Text that is listed in full, so the user can see it again
     * without opening it.
     */
    public static CardItem of(Activity host, String title, String key, final Runnable onSaved) {
        return of(host, title, key, InputType.TYPE_CLASS_TEXT, false, onSaved);
    }

    /**
     * As {@link #of(Activity, String, String, Runnable)}, but opens
     * the number pad. It is still listed in full.
     */
    public static CardItem number(Activity host, String title, String key, final Runnable onSaved) {
        return of(host, title, key, InputType.TYPE_CLASS_NUMBER, false, onSaved);
    }

    /**
     * As {@link #of(Activity, String, String, Runnable)}, but listed
     * as discs.
     */
    public static CardItem secret(Activity host, String title, String key, final Runnable onSaved) {
        return of(host, title, key, InputType.TYPE_CLASS_TEXT, true, onSaved);
    }

    /**
     * Text that has to be checked before it is kept. Only an entry
     * that passes {@code check} reaches {@code key}.
     *
     * @param fallback what the field opens with and the card shows
     *                 while nothing is kept
     */
    public static CardItem checked(final Activity host,
                                   final String title,
                                   final String key,
                                   final int inputType,
                                   final String fallback,
                                   final Check check,
                                   final Runnable onSaved) {
        return CardItem
            .does(title,
                new Runnable() {
                @Override
                public void run() {
                    promptChecked(host, title, key, inputType, fallback, check, onSaved);
                }
            })
            .withSubtitle(
                new CardItem.Subtitle() {
                @Override
                public String read() {

                    String stored = GPersistentString.Get(key);
                    // A kept value wins over the fallback. The fallback is shown only while the
                    // key is empty, and UNSET only when the fallback is empty as well.
                    if (!stored.isEmpty()) return stored;

                    return fallback.isEmpty() ? UNSET : fallback;
                }
            });
    }

    /**
     * Settles what the user typed, or says what is wrong with it, in
     * which case a warning is shown and nothing is kept.
     */
    public interface Check {

        /**
         * Puts the entry into the form it is stored in.
         */
        String normalise(String entered);

        /**
         * The words to show, or {@code null} when the entry keeps.
         */
        String problem(String entered);
    }

    private static void promptChecked(final Activity host,
                                      String title,
                                      final String key,
                                      int inputType,
                                      String fallback,
                                      final Check check,
                                      final Runnable onSaved) {

        final EditText input = new EditText(host);
        input.setInputType(inputType);
        String stored = GPersistentString.Get(key);
        // With nothing kept, the field opens with the fallback. Saving without typing then stores
        // the fallback, provided it passes the check.
        input.setText(stored.isEmpty() ? fallback : stored);
        // The cursor goes to the end so that typing adds to the text rather than replacing it.
        input.setSelection(input.getText().length());

        FrameLayout frame = new FrameLayout(host);
        // setPadding takes pixels, so the margin is the same pixel count on every screen density.
        frame.setPadding(48, 24, 48, 0);
        frame.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(host).setTitle(title).setView(frame);

        DialogStyle.show(builder
            .setPositiveButton("Shrani",
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // normalise runs first and problem judges the normalised form, so a check can
                    // rely on the cleaned value. Nothing is trimmed here beyond what normalise
                    // does.
                    String value = check.normalise(input.getText().toString());
                    String problem = check.problem(value);

                    if (problem != null) {
                        // The dialog closes after its button like any AlertDialog. The rejected
                        // entry is lost and the user opens the card again to retry.
                        Utility.showWarningDialog(host, problem);
                        return;
                    }

                    GPersistentString.Set(key, value);
                    if (onSaved != null)
                        onSaved.run();
                }
            })
            .setNegativeButton("Prekliči", null)
            .create());
    }

    /**
     * Shared by of, number and secret. Only the subtitle differs for secret, and the prompt is the
     * same for all three.
     */
    private static CardItem of(final Activity host,
                               String title,
                               final String key,
                               final int inputType,
                               final boolean secret,
                               final Runnable onSaved) {

        return CardItem
            .does(title,
                new Runnable() {
                @Override
                public void run() {
                    prompt(host, title, key, inputType, onSaved);
                }
            })
            .withSubtitle(
                new CardItem.Subtitle() {
                @Override
                public String read() {

                    String value = GPersistentString.Get(key);

                    if (value.isEmpty()) return UNSET;

                    // With secret, HIDDEN is shown only when something is kept. An empty key still
                    // shows UNSET.
                    return secret ? HIDDEN : value;
                }
            });
    }

    private static void prompt(Activity host, String title, final String key,
                               int inputType, final Runnable onSaved) {

        final EditText input = new EditText(host);
        input.setInputType(inputType);
        input.setText(GPersistentString.Get(key));
        input.setSelection(input.getText().length());

        FrameLayout frame = new FrameLayout(host);
        frame.setPadding(48, 24, 48, 0);
        frame.addView(input);

        DialogStyle.show(new AlertDialog.Builder(host)
            .setTitle(title)
            .setView(frame)
            .setPositiveButton("Shrani",
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entry is trimmed before it is stored, so an entry of only spaces stores
                    // an empty value and the card then shows UNSET. onSaved runs even when the
                    // value did not change.
                    GPersistentString.Set(key, input.getText().toString().trim());
                    if (onSaved != null)
                        onSaved.run();
                }
            })
            .setNegativeButton("Prekliči", null)
            .create());
    }
}
