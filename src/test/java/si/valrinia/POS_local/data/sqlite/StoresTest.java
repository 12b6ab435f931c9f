/*
 * Tests the SQLite layer: upgrading database files from old versions to version 16, and hashing
 * local operator passwords. The upgrade test records the columns of a freshly created database.
 * For each old version it then rebuilds a file to look like that version and checks that Database
 * opens it at 16 with the same columns. Calling Database.resetInstance between steps makes
 * Database.get open the file anew.
 */
package si.valrinia.POS_local.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private Context context;

    @Before
    public void setUp() {
        Database.resetInstance();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void filesAt13And15UpgradeToTheFreshSchema() {
        // The columns of a fresh database are the target that each upgrade must reach.
        SQLiteDatabase fresh = Database.get(context).writable();
        List<String> priceLists = columns(fresh, "price_lists");
        List<String> bundles = columns(fresh, "price_list_bundles");
        Database.resetInstance();

        // The version 15 file keeps the current price lists and lacks only the bundles table. The
        // 13 and 14 files also rebuild the price tables with fewer columns, and only 14 has
        // all_buyers.
        for (int old : new int[] {13, 14, 15}) {
            context.deleteDatabase(Database.DATABASE_NAME);
            SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(Database.DATABASE_NAME), null);
            Schema.create(file);
            file.execSQL("DROP TABLE price_list_bundles");
            if (old < 15) {
                // the price lists as they were before the later steps added their columns
                file.execSQL("DROP TABLE price_list_items");
                file.execSQL("DROP TABLE partner_price_lists");
                file.execSQL("DROP TABLE price_lists");
                file.execSQL("CREATE TABLE price_lists(id TEXT PRIMARY KEY,name TEXT NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,"
                        + (old == 14 ? "all_buyers INTEGER NOT NULL DEFAULT 0," : "")
                        + "valid_from TEXT,valid_to TEXT,sort_order INTEGER NOT NULL DEFAULT 0)");
                file.execSQL("CREATE TABLE price_list_items(id INTEGER PRIMARY KEY,price_list_id TEXT)");
                file.execSQL("CREATE TABLE partner_price_lists(partner_code TEXT PRIMARY KEY,price_list_id TEXT)");
            }
            // Setting the user version marks the file as that old version, which decides the
            // upgrade steps run on the next open.
            file.setVersion(old);
            file.close();

            SQLiteDatabase upgraded = Database.get(context).writable();
            assertEquals(16, upgraded.getVersion());
            // The price_lists columns are compared as sorted lists, so their order does not
            // matter; the bundles columns must match in order.
            assertEquals("from " + old, sorted(priceLists), sorted(columns(upgraded, "price_lists")));
            assertEquals("from " + old, bundles, columns(upgraded, "price_list_bundles"));
            Database.resetInstance();
        }
    }

    @Test
    public void localPasswordsAreHashedAndOnlyTheRightOneMatches() {
        OperatorStore operators = OperatorStore.Factory.getStore(context);
        operators.insert(OperatorRecord.local("ana", "tajno", "12345679", false));
        // Verification is case-sensitive and tied to the user name, so a different case or a
        // different user fails.
        assertTrue(operators.verifyLocalPassword("ana", "tajno"));
        assertFalse(operators.verifyLocalPassword("ana", "Tajno"));
        assertFalse(operators.verifyLocalPassword("bor", "tajno"));
        String first = operators.findActive("ana").getPasswordHash();
        operators.setPassword("ana", "tajno");
        // Setting the same password again yields a different hash, and the hash never contains the
        // plain text.
        assertFalse("each hash has its own salt", first.equals(operators.findActive("ana").getPasswordHash()));
        assertFalse(first.contains("tajno"));

        operators.setPassword("ana", "");
        // After an empty password is set, an empty entry does not verify.
        assertFalse(operators.verifyLocalPassword("ana", ""));
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    /**
     * Sorts a copy, so the caller's list keeps its original order.
     */
    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        java.util.Collections.sort(copy);
        return copy;
    }
}
