package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.pricing.PriceLists;

/** What the settings tests share: a fresh session's static state and finding rows and dialogs. */
final class SettingsScreens {

    private SettingsScreens() {}

    /** Static state of app classes outlives Robolectric's reset; a logged-in admin starts with none of it. */
    static void freshSession() {
        Database.resetInstance();
        TouchscreenSifrantStore.invalidate();
        PriceLists.invalidate();
        DataAccessorSingleton.setInstance(null);
        ServiceMode.switchOff();
        Permissions.forget();
    }

    /** The card row whose title is {@code title}. */
    static View row(Activity activity, String title) {
        TextView found = find(activity.getWindow().getDecorView(), title);
        assertNotNull("no card " + title, found);
        return (View) found.getParent().getParent().getParent();
    }

    static String subtitle(Activity activity, String title) {
        return ((TextView) row(activity, title).findViewById(R.id.tv_card_subtitle)).getText().toString();
    }

    /** Taps the view in the open dialog that shows {@code text}, such as a button. */
    static void tap(String text) {
        TextView found = find(dialog().getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, found);
        found.performClick();
        idle();
    }

    static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView inside = find(group.getChildAt(i), text);
                if (inside != null) return inside;
            }
        }
        return null;
    }

    /** All the text a view shows, joined. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** What the latest dialog shows; empty while none was shown. */
    static String dialogText() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** Types into the open dialog's field and confirms. */
    static void type(String text) {
        EditText field = findEdit(dialog().getWindow().getDecorView());
        field.setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText inside = findEdit(((ViewGroup) view).getChildAt(i));
                if (inside != null) return inside;
            }
        return null;
    }

    /** Today's service code, as support would read it out. */
    static String serviceCode() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, up to 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; the dialog shows: " + dialogText());
    }
}
