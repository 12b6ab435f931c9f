/*
 * Tests DataBackup and LocalRestore against bad input, and the backup listing in BiroboxBackups,
 * using a data service from DataServiceStandIn. The restore test makes a backup holding one
 * payment method and adds a second. It then feeds damaged, missing, foreign and newer-schema
 * backups; each must throw with a message naming the cause and leave both methods in place. The
 * listing test stores backup files with several naming forms and checks their order and labels.
 */
package si.valrinia.POS_local.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {

    private static final String ACCOUNT = "12345679_geslo";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private DataServiceStandIn storage;

    @Before
    public void setUp() throws Exception {
        // Dropping the cached Database instance makes each test open a fresh one.
        Database.resetInstance();
        context = RuntimeEnvironment.getApplication();
        storage = DataServiceStandIn.start(folder.newFolder("data").toPath());
        storage.addAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        DataServiceStandIn.stop();
    }

    @Test
    public void restoresRefuseDamagedOrForeignBackupsAndKeepTheDatabase() throws Exception {
        // The callback passed to BiroboxDataAccessor does nothing.
        IDataAccessor accessor = new BiroboxDataAccessor(ACCOUNT, created -> { });
        PaymentMethods.add("Bon", "G");
        new DataBackup(context, accessor).Backup();
        PaymentMethods.add("Kupon", "K");
        String base = "Backups/" + new SimpleDateFormat("yyyyMMdd").format(new Date());

        // Overwriting part 0 with three other bytes makes the checksum disagree; deleting the part
        // then gives the missing-part error instead.
        storage.put(ACCOUNT, base + "part0.bak", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
        refused(() -> new DataBackup(context, accessor).Restore(base), "Checksum mismatch");
        accessor.Delete(base + "part0.bak");
        refused(() -> new DataBackup(context, accessor).Restore(base), "part 0 is missing");

        // A stream holding a few plain bytes is not recognised as a backup.
        refused(() -> LocalRestore.restore(context, new ByteArrayInputStream("POS".getBytes(StandardCharsets.UTF_8))),
                "ni varnostna kopija");
        // A database file whose meta table records schema version 17 is refused with a message
        // naming that version.
        File newer = folder.newFile("newer.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(newer, null);
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT)");
        Meta.put(db, Meta.SCHEMA_VERSION, "17");
        db.close();
        refused(() -> LocalRestore.restore(context, newer), "shema 17");

        // Still having two methods shows that none of the refused restores changed the database.
        assertEquals(2, PaymentMethods.custom().size());
    }

    @Test
    public void backupsInTheFolderAndTheRootAreListedOnceNewestFirst() throws Exception {
        // The stored files are the parts and manifest of one BL1 backup, the same dated backup
        // both under Backups and in the root, a BL2 backup in the root, and one undated file.
        for (String file : new String[] {"Backups/BL1_20261201part0.bak", "Backups/BL1_20261201part1.bak",
                "Backups/BL1_20261201_manifest.json", "Backups/20261215part0.bak", "20261215part0.bak",
                "BL2_20261130part0.bak", "stara.bak"})
            storage.put(ACCOUNT, file, "x");

        java.util.List<BiroboxBackups.Entry> entries = BiroboxBackups.list(new BiroboxDataAccessor(ACCOUNT, created -> { }));
        // The same dated backup found in both places is listed once, under its Backups name.
        // Prefixes appear in parentheses after the date, and the undated file is shown by its file
        // name, last. Entry names drop the part suffix.
        assertEquals(java.util.Arrays.asList("15.12.2026", "01.12.2026  (BL1)", "30.11.2026  (BL2)", "stara.bak"),
                java.util.Arrays.asList(BiroboxBackups.labels(entries)));
        assertEquals("Backups/20261215", entries.get(0).name);
        assertEquals("BL2_20261130", entries.get(2).name);
    }

    private interface Restore { void run() throws Exception; }

    /**
     * Passes only if the call throws and the message contains reason. The AssertionError from fail
     * is not an Exception, so it escapes the catch and fails the test; a null message would make
     * contains throw.
     */
    private static void refused(Restore restore, String reason) {
        try {
            restore.run();
            fail("restored despite: " + reason);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
