package si.valrinia.POS_local.entry;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import si.valrinia.POS_local.data.sqlite.Database;

/** Waiting on the app's worker threads and reading what its dialogs show, for the entry tests. */
public final class EntryKit {

    private EntryKit() {
    }

    /**
     * Starts the launcher screen with the Bluetooth permissions granted, as a user grants them. A
     * test that stores data before must first call Database.resetInstance(), whose singleton
     * outlives the test before.
     */
    public static EntryActivity launch() {
        Database.resetInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    /**
     * One code-list page as the data service holds it: a header row of the "a|b|c" captions, then
     * one row per "a|b|c" argument.
     */
    public static String page(String captions, String... rows) {
        StringBuilder json = new StringBuilder("{\"ColumnWidths\":[],\"Rows\":[");
        json.append(row(captions, "Header"));
        for (String r : rows) json.append(',').append(row(r, "Text"));
        return json.append("]}").toString();
    }

    /** An article page: code, name and price. */
    public static String articlesPage(String... rows) {
        return page("Šifra artikla|Naziv|Cena", rows);
    }

    private static String row(String cells, String type) {
        StringBuilder json = new StringBuilder("{\"Columns\":[");
        String[] values = cells.split("\\|", -1);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) json.append(',');
            json.append("{\"Type\":\"").append(type).append("\",\"Value\":\"").append(values[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** FileProvider keeps each authority's folders in a static cache that outlives the test before. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; the latest dialog shows: " + dialogText());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the latest dialog while it shows, else "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Waits until the latest dialog shows the text. */
    public static Dialog waitForDialog(String text) {
        waitFor("a dialog with \"" + text + "\"", () -> dialogText().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's text field and presses its button with the given label. */
    public static void answer(String input, String button) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (input != null) ((EditText) find(decor, v -> v instanceof EditText)).setText(input);
        find(decor, v -> v instanceof Button && button.contentEquals(((Button) v).getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view, or its nearest clickable parent, that shows the text. */
    public static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    public static void clickText(View root, String text) {
        View view = find(root,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today plus five days as yyyyMMdd: the service code. */
    public static String serviceCode() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(day.getTime());
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
