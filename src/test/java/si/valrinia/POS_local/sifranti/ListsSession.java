/*
 * Leaves behind the state of a logged-in admin session and offers helpers for driving screens and
 * dialogs under Robolectric. login clears the database, caches and data accessor, records which
 * items are imported, installs an admin operator with loaded permissions and prepares article and
 * customer fetching. The other helpers idle the main looper, read texts from view trees, and
 * choose items, press buttons or type into the latest dialog, which they expect to be showing.
 */
package si.valrinia.POS_local.sifranti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.pricing.PriceLists;

/** The state a logged-in admin session leaves behind, and waiting for the app's worker threads. */
public final class ListsSession {
    /**
     * Holds only static helpers and is never created.
     */
    private ListsSession() { }

    /** Logs in an admin the way EntryActivity.onVstop stores it; {@code imported} are the items Valrinia imports. */
    public static void login(ProvisionedItem... imported) {
        // Cached state is cleared first, so each login starts from a fresh database and reloads
        // its caches.
        Database.resetInstance();
        TouchscreenSifrantStore.invalidate();
        PriceLists.invalidate();
        DataAccessorSingleton.setInstance(null);
        ServiceMode.switchOff();
        // The EnumSet ignores repeated items; with no arguments, no item is recorded as imported.
        EnumSet<ProvisionedItem> items = EnumSet.noneOf(ProvisionedItem.class);
        for (ProvisionedItem item : imported) items.add(item);
        Provisioning.record(items);
        ValriniaOperater admin = new ValriniaOperater();
        admin.username = "admin";
        admin.taxnum = "12345679";
        admin.admin = true;
        // The admin is set as the global logged-in operator.
        GGlobals.vpisaniOperater = admin;
        Permissions.loadFor(GGlobals.APPLICATION_CONTEXT, admin.username, true);
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
    }

    /** Idles the main looper until {@code done} holds, for at most 10 s. */
    public static void await(BooleanSupplier done) {
        // Unlike PrintBench.await, this checks the deadline only after the condition has failed,
        // and wraps an interrupt in a RuntimeException.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Every text shown under {@code root}. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        // One line per TextView; buttons and edit fields are TextViews too, so their text is
        // included.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The dialog shown last, if still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the last one was dismissed; the other helpers
        // use the result directly and so require a showing dialog.
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the item labelled {@code label} in the latest list dialog. */
    public static void chooseItem(String label) {
        ListView list = ((AlertDialog) dialog()).getListView();
        // The looper is idled before the adapter is read, so the list is filled.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so the label must equal an item's toString
            // exactly.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Clicks through the list with a view from the adapter, and uses i as both
                // position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when no item has the label.
        throw new AssertionError("no item " + label);
    }

    /** Presses the latest AlertDialog's button {@code which}. */
    public static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types {@code text} into the first text field of the latest dialog. */
    public static void type(String text) {
        List<View> fields = new ArrayList<>();
        // Collects the dialog's edit fields depth first; the first one gets the text.
        editTexts(dialog().getWindow().getDecorView(), fields);
        ((EditText) fields.get(0)).setText(text);
    }

    private static void editTexts(View v, List<View> out) {
        if (v instanceof EditText) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) editTexts(g.getChildAt(i), out);
        }
    }

    /** Views under {@code root} whose text is {@code text}. */
    public static List<View> withText(View root, String text) {
        List<View> out = new ArrayList<>();
        find(root, text, out);
        return out;
    }

    private static void find(View v, String text, List<View> out) {
        // Unlike PrintBench.find, the whole text must match, and every match is collected, not
        // only the first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), text, out);
        }
    }
}
