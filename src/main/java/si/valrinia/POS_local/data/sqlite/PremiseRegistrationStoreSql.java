/*
 * Appends FURS premise registration records to premise_registrations and reads them back as
 * PremiseRegistration objects. history, latest and latestClosure all go through query, which turns
 * each row into an object with read. read depends on the position of each name in COLUMNS. latest
 * and latestClosure split rows by the is_closure flag and return the row with the highest id, or
 * null when there is none. record stamps accepted_at with the current time when the caller left it
 * null.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PremiseRegistrationStore on SQLite. Records are only added; nothing is
 * edited or deleted. Timestamps are stored as text ({@code yyyy-MM-dd HH:mm:ss}).
 */
class PremiseRegistrationStoreSql implements PremiseRegistrationStore {

    private static final String TABLE = "premise_registrations";

    /**
     * The position of each name in this array must match the indexes used in read. Adding or
     * reordering a column means changing both.
     */
    private static final String[] COLUMNS = {
            "id", "tax_number", "business_premise_id", "electronic_device_id",
            "vat_liable", "premise_type", "cadastral_number", "building_number",
            "building_section_number", "street", "house_number",
            "house_number_additional", "community", "city", "postal_code",
            "validity_from", "sent_at", "accepted_at", "is_closure", "origin"
    };

    private final Database database;

    PremiseRegistrationStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() { return database.writable(); }

    @Override
    public List<PremiseRegistration> history() {
        return query(null, "id ASC");
    }

    @Override
    public PremiseRegistration latest() {
        // Every non-closure row is loaded, then only the first is kept. With id DESC, that is the
        // row with the highest id.
        List<PremiseRegistration> rows = query("is_closure = 0", "id DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public PremiseRegistration latestClosure() {
        List<PremiseRegistration> rows = query("is_closure = 1", "id DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public long record(PremiseRegistration r) {
        ContentValues cv = new ContentValues();
        cv.put("tax_number", r.taxNumber);
        cv.put("business_premise_id", r.businessPremiseId);
        cv.put("electronic_device_id", r.electronicDeviceId);
        cv.put("vat_liable", r.vatLiable ? 1 : 0);
        cv.put("premise_type", r.premiseType);
        cv.put("cadastral_number", r.cadastralNumber);
        cv.put("building_number", r.buildingNumber);
        cv.put("building_section_number", r.buildingSectionNumber);
        cv.put("street", r.street);
        cv.put("house_number", r.houseNumber);
        cv.put("house_number_additional", r.houseNumberAdditional);
        cv.put("community", r.community);
        cv.put("city", r.city);
        cv.put("postal_code", r.postalCode);
        cv.put("validity_from", r.validityFrom);
        cv.put("sent_at", r.sentAt);
        // Only accepted_at gets a default. validity_from and sent_at are stored exactly as given,
        // including null.
        cv.put("accepted_at", r.acceptedAt != null ? r.acceptedAt : now());
        cv.put("is_closure", r.closure ? 1 : 0);
        cv.put("origin", r.origin);
        return db().insertOrThrow(TABLE, null, cv);
    }

    private List<PremiseRegistration> query(String where, String order) {
        List<PremiseRegistration> result = new ArrayList<>();
        // A null where clause returns every row. The where strings passed here contain no
        // placeholders, so no arguments are given.
        Cursor c = db().query(TABLE, COLUMNS, where, null, null, null, order);
        try {
            while (c.moveToNext()) {
                result.add(read(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static PremiseRegistration read(Cursor c) {
        PremiseRegistration r = new PremiseRegistration();
        r.id = c.getLong(0);
        r.taxNumber = c.getString(1);
        r.businessPremiseId = c.getString(2);
        r.electronicDeviceId = c.getString(3);
        r.vatLiable = c.getInt(4) != 0;
        r.premiseType = c.getString(5);
        r.cadastralNumber = c.getInt(6);
        r.buildingNumber = c.getInt(7);
        r.buildingSectionNumber = c.getInt(8);
        r.street = c.getString(9);
        r.houseNumber = c.getString(10);
        r.houseNumberAdditional = c.getString(11);
        r.community = c.getString(12);
        r.city = c.getString(13);
        r.postalCode = c.getString(14);
        // The three timestamp columns may be NULL and are checked one by one. The other columns
        // are read directly.
        r.validityFrom = c.isNull(15) ? null : c.getString(15);
        r.sentAt = c.isNull(16) ? null : c.getString(16);
        r.acceptedAt = c.isNull(17) ? null : c.getString(17);
        r.closure = c.getInt(18) != 0;
        r.origin = c.getString(19);
        return r;
    }

    private static String now() {
        // A new formatter is built on each call, using the device's default time zone. Locale.US
        // keeps the digits in the fixed text format.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
