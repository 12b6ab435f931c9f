/*
 * Stores point-of-sale orders in SQLite and rebuilds them as OrderViewModel objects. Reads go
 * through read(), which turns each orders row into a model with its lines, partner, payment method
 * and content signature. saveOrder and updateOrder write the order row first and then call
 * writeChildren, which rewrites the line items and payment and then updates the order row with
 * links to a partner, operator and storno original. Most list queries are scoped to a business
 * year, taken from the first four characters of the issued_at date or, if none is given, from the
 * device calendar. Deletes remove child rows before the order row inside one transaction.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Order persistence over SQL - the {@code orders} table and the tables hanging off it.
 *
 * <p>{@link #saveOrder}, {@link #updateOrder} and {@link #upsertOrder} write the order together
 * with its line items, payment and links inside one transaction.
 */
class OrderStoreSql implements OrderStore {

    /**
     * Table names shared by the reads, writes and deletes; ORDERS is the parent and the other five
     * hold rows keyed by order_id.
     */
    private static final String ORDERS = "orders";
    private static final String ITEMS = "order_items";
    private static final String PAYMENTS = "order_payments";
    private static final String TAX = "order_tax";
    private static final String COPIES = "order_copies";
    private static final String SIGNATURES = "order_signatures";
    /**
     * Column positions in a partner row built by snapshotRow: the code goes in column 0 and the
     * name in column 1.
     */
    private static final int PARTNER_CODE_COLUMN = 0;
    private static final int PARTNER_NAME_COLUMN = 1;

    /**
     * Shared database helper; every query in this class goes through its writable handle.
     */
    private final Database database;

    OrderStoreSql(Context app) {
        this.database = Database.get(app);
    }

    /**
     * Reads also use the writable handle, so reads and writes share one SQLiteDatabase and the
     * transactions opened by the write methods.
     */
    private SQLiteDatabase db() {
        return database.writable();
    }

    // ---- Reads ---------------------------------------------------------------------------------------------------

    @Override
    public OrderViewModel getOrderById(int id) {
        // The id is the primary lookup, so at most one row is expected; an unknown id gives an
        // empty list and the method returns null.
        List<OrderViewModel> found = read("id = ?", new String[] { String.valueOf(id) }, null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<OrderViewModel> getAllOrders() {
        // Despite the name, the selection is the current-business-year fragment, so orders from
        // earlier years are not returned.
        return read(currentYear(), null, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getOrders(int page, int pageSize, String documentType) {
        return getOrders(page, pageSize, documentType, null);
    }

    @Override
    public List<OrderViewModel> getOrders(int page, int pageSize, String documentType, Integer businessYear) {
        // A null year means the current calendar year.
        int year = businessYear != null ? businessYear : thisYear();
        // Pages are 1-based and the offset is appended to the LIMIT clause, e.g. page 3 with
        // pageSize 20 gives "20 OFFSET 40", skipping the 40 highest numbers.
        return read("document_type = ? AND business_year = ?",
                new String[] { documentType, String.valueOf(year) },
                "number DESC",
                pageSize + " OFFSET " + ((page - 1) * pageSize));
    }

    @Override
    public Integer lastNumber(String documentType) {
        // Highest number of this document type in the current year, or 0 when there is none.
        return extremeNumber(documentType, "DESC");
    }

    @Override
    public Integer lowestNumber(String documentType) {
        return extremeNumber(documentType, "ASC");
    }

    /**
     * Sorting by number in the given direction with LIMIT 1 returns the maximum ("DESC") or
     * minimum ("ASC"); an empty result gives 0 rather than null.
     */
    private Integer extremeNumber(String documentType, String direction) {
        // The direction string is concatenated into ORDER BY, so only the two literals passed by
        // lastNumber and lowestNumber reach it.
        Cursor c = db().query(ORDERS, new String[] { "number" },
                "document_type = ? AND business_year = ?",
                new String[] { documentType, String.valueOf(thisYear()) },
                null, null, "number " + direction, "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public Set<String> articleCodesSoldThisYear() {
        // SQL DISTINCT works on raw values, but codes are trimmed below, so " A1" and "A1"
        // collapse in this set rather than in the query.
        Set<String> codes = new HashSet<>();
        // Joining to orders limits codes to orders whose business_year is the current year; NULL
        // codes are filtered in SQL so getString never returns null here.
        Cursor c = db().rawQuery(
                "SELECT DISTINCT i.article_code FROM " + ITEMS + " i "
                        + "JOIN " + ORDERS + " o ON o.id = i.order_id "
                        + "WHERE o.business_year = ? AND i.article_code IS NOT NULL",
                new String[] { String.valueOf(thisYear()) });
        try {
            while (c.moveToNext()) {
                // Codes that are empty after trimming are skipped below, so the set holds only
                // non-blank trimmed codes.
                String code = c.getString(0).trim();
                if (!code.isEmpty()) {
                    codes.add(code);
                }
            }
        } finally {
            c.close();
        }
        return codes;
    }

    @Override
    public List<OrderViewModel> getOrdersByDateRange(String dateFrom, String dateTo) {
        return read("issued_at >= ? AND issued_at <= ?", new String[] { dateFrom, dateTo }, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getUnexportedOrders() {
        // Excludes an order only when both the premise and the device are 'TEST'; IFNULL maps NULL
        // to '' so a NULL id never matches 'TEST', and an order with just one of them set to
        // 'TEST' is still returned.
        return read("exported = 0 AND NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST') AND " + currentYear(), null, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getUnexportedOrders(int businessYear) {
        // Same filter as the no-argument version, but with the year bound as a parameter instead
        // of the current-year fragment.
        return read("exported = 0 AND NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST') AND business_year = ?",
                new String[] { String.valueOf(businessYear) }, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getUnfiscalizedRacuni() {
        //Racuni without an EOR, leaving out the ones from the TEST premise and device.
        return read("document_type = ? AND (eor IS NULL OR eor = '') "
                        + "AND NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST')",
                new String[] { "racun" }, "issued_at ASC", null);
    }

    @Override
    public void markExported(int id) {
        // Sets the flag unconditionally; an unknown id updates zero rows and nothing is reported.
        ContentValues v = new ContentValues();
        v.put("exported", 1);
        db().update(ORDERS, v, "id = ?", new String[] { String.valueOf(id) });
    }

    @Override
    public void markUnexported(int id) {
        ContentValues v = new ContentValues();
        v.put("exported", 0);
        db().update(ORDERS, v, "id = ?", new String[] { String.valueOf(id) });
    }

    @Override
    public void recordPrint(int orderId, int copyNumber) {
        // Each call appends a new copy row rather than updating one, so getPrints returns one
        // record per print with its time from Meta.now().
        ContentValues v = new ContentValues();
        v.put("order_id", orderId);
        v.put("copy_number", copyNumber);
        v.put("printed_at", Meta.now());
        db().insert(COPIES, null, v);
    }

    @Override
    public List<Integer> getBusinessYears() {
        // Delegates to the database helper; this class does not compute the year list itself.
        return database.businessYears();
    }

    @Override
    public List<OrderViewModel> getOrdersOfZReport(long zReportId) {
        // Ordered by number so the orders of one Z-report come back in document sequence.
        return read("z_report_id = ?", new String[] { String.valueOf(zReportId) }, "number ASC", null);
    }

    @Override
    public List<OrderViewModel> getPendingOrders() {
        //Orders of the current business year not yet assigned to a Z-report.
        return read("z_report_id IS NULL AND " + currentYear(), null, "number ASC", null);
    }

    // ---- Read assembly -------------------------------------------------------------------------------------------

    private static String currentYear() {
        // Builds a literal SQL fragment; the year is an int from the calendar, so no bound
        // argument is needed, and callers append it to other conditions with AND.
        return "business_year = " + thisYear();
    }

    private static int thisYear() {
        // Uses the device's default calendar and time zone, so the year boundary follows the local
        // clock.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Shared by every list query: passing null for the columns selects all of them, and limit is a
     * raw LIMIT clause (may include OFFSET).
     */
    private List<OrderViewModel> read(String selection, String[] args, String order, String limit) {
        List<OrderViewModel> out = new ArrayList<>();
        // Each row triggers further queries for its items and payment in readOrder, so a list of n
        // orders costs roughly 2n + 1 queries.
        Cursor c = db().query(ORDERS, null, selection, args, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                out.add(readOrder(c));
            }
        } finally {
            c.close();
        }
        return out;
    }

    private OrderViewModel readOrder(Cursor c) {
        OrderViewModel m = new OrderViewModel();
        // The id is read once and reused for the item and payment lookups below.
        int id = c.getInt(c.getColumnIndexOrThrow("id"));
        m.setId(id);
        m.setDocumentType(string(c, "document_type"));
        // The number is stored as an integer but the model keeps it as a string, e.g. 42 becomes
        // "42".
        m.setInvoiceNumber(String.valueOf(c.getInt(c.getColumnIndexOrThrow("number"))));
        // A date the model rejects is swallowed so that one bad value does not stop the whole list
        // from loading.
        try {
            m.setDateString(string(c, "issued_at"));
        } catch (Exception ignored) {
            //the date stays unset
        }
        m.setTableName(string(c, "table_name"));
        m.setExported(c.getInt(c.getColumnIndexOrThrow("exported")) == 1);
        m.setStevilkaKopije(c.getInt(c.getColumnIndexOrThrow("copy_number")));
        m.setComment(string(c, "comment"));
        // Total is stored as cents and shown as a formatted amount followed by the currency code
        // from the row.
        m.setTotal(Cents.format(c.getLong(c.getColumnIndexOrThrow("total_cents"))) + " "
                + string(c, "currency"));
        m.setIsStornoInvoice(c.getInt(c.getColumnIndexOrThrow("is_storno")) == 1);
        m.setIsStornoed(c.getInt(c.getColumnIndexOrThrow("is_stornoed")) == 1);
        // storno_of_number is optional; when it is NULL the model's original-number field is left
        // untouched rather than set to "0".
        if (!c.isNull(c.getColumnIndexOrThrow("storno_of_number"))) {
            m.setOriginalOfStorno_InvoiceNumber(String.valueOf(
                    c.getInt(c.getColumnIndexOrThrow("storno_of_number"))));
        }
        m.setBuyer(string(c, "buyer_code"));
        m.setIzstavljalecUsername(string(c, "issuer_username"));
        m.setIzstavljalecTaxnum(string(c, "issuer_tax_number"));
        m.setUvodniTekst(string(c, "intro_text"));
        m.setTxtDavcnaSt(string(c, "intro_tax_number"));
        m.setIsSI(c.getInt(c.getColumnIndexOrThrow("is_si")) == 1);
        m.setCompanyTaxNumber(companyTaxNumber(c));
        m.setBusinessPremiseId(string(c, "business_premise_id"));
        m.setElectronicDeviceId(string(c, "electronic_device_id"));
        m.setZoi(string(c, "zoi"));
        m.setEor(string(c, "eor"));
        m.setEllySlip(string(c, "elly_slip"));

        //The order's lines, partner and payment method.
        m.setOriginalHeaderRow(OrderLines.headerRow());
        // Lines, partner and payment come from other tables or the partner sifrant, so they are
        // loaded only after the id is known.
        m.setOriginalOrderList(readItems(id));
        // The stored buyer_name is passed so that a name captured at sale time wins over the
        // current sifrant entry.
        m.setOriginalPartner(readPartner(string(c, "buyer_code"), string(c, "buyer_name")));
        m.setBuyerTaxNumber(string(c, "buyer_tax_number"));
        m.setPaymentMethod(readPrimaryPaymentMethod(id));
        // contentOf reads the table name, partner and order lines, so it must run after those
        // three are set; calling it earlier would sign an empty order.
        m.setContent(contentOf(m));
        return m;
    }

    /**
     * Rebuilds the row list in sort_order, the same index writeItems stores, so the original line
     * order and separators are restored.
     */
    private ArrayList<Row> readItems(int orderId) {
        ArrayList<Row> rows = new ArrayList<>();
        Cursor c = db().query(ITEMS, null, "order_id = ?",
                new String[] { String.valueOf(orderId) }, null, null, "sort_order ASC");
        try {
            while (c.moveToNext()) {
                // Separator rows carry no item data; they are turned back into a separator marker
                // row.
                if ("separator".equals(string(c, "kind"))) {
                    rows.add(OrderLines.separatorRow());
                    continue;
                }
                // Column indexes 0 to 9 match those writeItems reads with OrderLines.get, so each
                // value returns to the column it came from.
                Row r = OrderLines.emptyRow();
                OrderLines.set(r, 0, string(c, "article_code"));
                OrderLines.set(r, 1, string(c, "name"));
                OrderLines.set(r, 2,
                        Cents.format(c.getLong(c.getColumnIndexOrThrow("unit_price_cents"))));
                OrderLines.set(r, 3, string(c, "barcode"));
                OrderLines.set(r, 4, number(c, "tax_rate"));
                OrderLines.set(r, 5, string(c, "classification"));
                OrderLines.set(r, 6, string(c, "unit"));
                OrderLines.set(r, 7, number(c, "quantity"));
                OrderLines.set(r, 8, string(c, "comment"));
                OrderLines.set(r, 9, number(c, "discount_pct"));
                // Null when the line was saved without a price_source.
                r.pricing = readPricing(c);
                rows.add(r);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    private Partner readPartner(String code, String name) {
        // A blank code means there is no partner, so the model gets null rather than an empty
        // Partner.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        String nameValue = name == null ? "" : name;
        // Looks the code up in the in-memory partner sifrant held by GGlobals.
        Row row = GGlobals.partnerRowBySifra(code);
        if (row == null) {
            //Partner no longer in the sifrant: build a row from the stored code and name.
            row = snapshotRow(code, nameValue);
        } else {
            // The name override below is applied to the deepCopy result, not to the row
            // partnerRowBySifra returned.
            row = row.deepCopy();
            //A buyer name written into the order overrides what the sifrant says now.
            if (!nameValue.trim().isEmpty() && row.columns.size() > 1) {
                row.columns.get(1).setValue(nameValue);
            }
        }
        // The Partner carries the stored name (empty if none was stored), not the sifrant name.
        return new Partner(nameValue, code, -1, row);
    }

    private Row snapshotRow(String code, String name) {
        Row row = new Row();
        row.columns = new ArrayList<>();
        // One default-styled column is created per partner caption, so the row has the same width
        // as sifrant rows and indexes 0 and 1 exist as long as there are at least two captions.
        for (int i = 0; i < PartnerRowMapper.captions().length; i++) {
            row.columns.add(new Column("#ffffff", false, "#000000", "left", "Normal", "", "middle"));
        }
        // Only code and name are filled; every other column keeps the empty value from the Column
        // constructor.
        row.columns.get(PARTNER_CODE_COLUMN).setValue(code);
        row.columns.get(PARTNER_NAME_COLUMN).setValue(name);
        return row;
    }

    private String readPrimaryPaymentMethod(int orderId) {
        // An order can have several payment rows; the one with the lowest sort_order is taken as
        // the primary method.
        Cursor c = db().query(PAYMENTS, new String[] { "method" }, "order_id = ?",
                new String[] { String.valueOf(orderId) }, null, null, "sort_order ASC", "1");
        try {
            // No payment row gives null, which leaves the model's payment method unset.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public List<TaxLine> getTaxes(int orderId) {
        List<TaxLine> out = new ArrayList<>();
        // SQLite sorts NULL first in ascending order, so lines without a rate come before the
        // rated ones.
        Cursor c = db().query(TAX, null, "order_id = ?", new String[] { String.valueOf(orderId) },
                null, null, "tax_rate ASC");
        try {
            while (c.moveToNext()) {
                // A NULL tax_rate is kept as a null Double rather than read as 0.0 by getDouble.
                out.add(new TaxLine(
                        c.getString(c.getColumnIndexOrThrow("kind")),
                        c.isNull(c.getColumnIndexOrThrow("tax_rate"))
                                ? null : c.getDouble(c.getColumnIndexOrThrow("tax_rate")),
                        c.getLong(c.getColumnIndexOrThrow("taxable_cents")),
                        c.getLong(c.getColumnIndexOrThrow("tax_cents"))));
            }
        } finally {
            c.close();
        }
        return out;
    }

    @Override
    public List<PrintRecord> getPrints(int orderId) {
        List<PrintRecord> out = new ArrayList<>();
        // Ordered by the copy row id, the order in which recordPrint inserted them.
        Cursor c = db().query(COPIES, null, "order_id = ?", new String[] { String.valueOf(orderId) },
                null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                out.add(new PrintRecord(
                        c.getInt(c.getColumnIndexOrThrow("copy_number")),
                        c.getString(c.getColumnIndexOrThrow("printed_at"))));
            }
        } finally {
            c.close();
        }
        return out;
    }

    @Override
    public void changePaymentMethod(int orderId, String method) {
        ContentValues v = new ContentValues();
        v.put("method", method);
        // Updates every payment row of the order, not only the primary one.
        int updated = db().update(PAYMENTS, v, "order_id = ?",
                new String[] { String.valueOf(orderId) });
        if (updated == 0) {
            //The order has no payment row.
            throw new SQLiteException(
                    "the order has no payment to change");
        }
    }

    @Override
    public Integer zReportNumberOf(int orderId) {
        // The Z-report number comes from the z_reports table through the order's z_report_id; an
        // order with no Z-report yields no row and the method returns null.
        Cursor c = db().rawQuery(
                "SELECT z.number FROM " + ORDERS + " o "
                        + "JOIN z_reports z ON z.id = o.z_report_id WHERE o.id = ?",
                new String[] { String.valueOf(orderId) });
        try {
            return c.moveToFirst() ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public OrderViewModel getStornoOriginal(OrderViewModel stornoDocument) {
        // Only documents flagged as storno can have an original; anything else, including null,
        // returns null.
        if (stornoDocument == null || !stornoDocument.getIsStornoInvoice()) {
            return null;
        }
        //Prefer the stored link to the original order.
        Integer originalId = stornoDocument.getId() == null ? null : linkedOriginalId(stornoDocument.getId());
        if (originalId != null) {
            return getOrderById(originalId);
        }
        //Otherwise find the original by its number, in the business year of the storno.
        Integer originalNumber = parseIntOrNull(stornoDocument.getOriginalOfStorno_InvoiceNumber());
        if (originalNumber == null) {
            return null;
        }
        // The fallback matches the storno's own document type, the year from its date, and the
        // stored original number.
        List<OrderViewModel> found = read(
                "document_type = ? AND business_year = ? AND number = ?",
                new String[] { stornoDocument.getDocumentType(),
                        String.valueOf(yearOf(stornoDocument.getDateString())), String.valueOf(originalNumber) },
                null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    private Integer linkedOriginalId(int stornoId) {
        // Reads the link that resolveStorno writes when it finds the original at save time.
        Cursor c = db().query(ORDERS, new String[] { "storno_of_order_id" }, "id = ?",
                new String[] { String.valueOf(stornoId) }, null, null, null, "1");
        try {
            // A missing order and a NULL link both give null, which sends the caller to the
            // number-based search.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    // ---- Writes --------------------------------------------------------------------------------------------------

    @Override
    public void saveOrder(OrderViewModel order) {
        // The order row and all its child rows are written in one transaction, so a failure in any
        // step leaves none of them saved.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // insert returns -1 on failure; throwing here skips setTransactionSuccessful, so
            // endTransaction rolls back.
            long id = db.insert(ORDERS, null, valuesOf(order));
            if (id == -1) {
                throw new SQLiteException("inserting the order failed");
            }
            // The generated id is written back into the model so that callers and writeChildren
            // see the saved row's id.
            order.setId((int) id);
            // Child rows are keyed by the new id, so they can only be written after the insert
            // succeeds.
            writeChildren(db, order, (int) id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateOrder(OrderViewModel order) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // valuesOf has no partner_id, operator_id or storno_of_order_id, so those links keep
            // their old values unless the resolve steps in writeChildren find a new match.
            db.update(ORDERS, valuesOf(order), "id = ?", new String[] { String.valueOf(order.getId()) });
            writeChildren(db, order, order.getId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void upsertOrder(OrderViewModel order) {
        // A null id means a new order, an id found in the table is updated, and an id not found
        // raises an exception instead of inserting under that id.
        if (order.getId() == null) {
            saveOrder(order);
        } else if (exists(order.getId())) {
            updateOrder(order);
        } else {
            throw new SQLiteException(
                    "Order with ID " + order.getId() + " not found for update");
        }
    }

    private ContentValues valuesOf(OrderViewModel m) {
        ContentValues v = new ContentValues();
        // A model without a document type is stored as "racun".
        v.put("document_type", m.getDocumentType() != null ? m.getDocumentType() : "racun");
        // A blank or non-numeric invoice number is stored as 0 through parseInt.
        v.put("number", parseInt(m.getInvoiceNumber()));
        v.put("issued_at", m.getDateString());
        // business_year is derived from the date, falling back to the current year, and is what
        // all year-scoped queries filter on.
        v.put("business_year", yearOf(m.getDateString()));
        v.put("table_name", m.getTableName());
        v.put("exported", m.getExported() ? 1 : 0);
        v.put("copy_number", m.getStevilkaKopije() == null ? 0 : m.getStevilkaKopije());
        v.put("comment", m.getComment());
        // Cents.parse turns the display total back into cents, the inverse of the formatting done
        // in readOrder.
        v.put("total_cents", Cents.parse(m.getTotal()));
        v.put("currency", "EUR");
        v.put("is_storno", m.getIsStornoInvoice() ? 1 : 0);
        v.put("is_stornoed", m.getIsStornoed() ? 1 : 0);
        // Null when the model has no valid original number, which makes resolveStorno skip the
        // link.
        v.put("storno_of_number", parseIntOrNull(m.getOriginalOfStorno_InvoiceNumber()));
        v.put("buyer_code", m.getBuyer());
        Partner partner = m.getOriginalPartner();
        // The buyer name is taken from the attached Partner, so it can only be filled when a
        // partner is set.
        v.put("buyer_name", partner != null ? partner.getName() : null);
        v.put("buyer_tax_number", m.getBuyerTaxNumber());
        v.put("issuer_username", m.getIzstavljalecUsername());
        v.put("issuer_tax_number", m.getIzstavljalecTaxnum());
        v.put("intro_text", m.getUvodniTekst());
        v.put("intro_tax_number", m.getTxtDavcnaSt());
        v.put("is_si", m.getIsSI() ? 1 : 0);
        v.put("company_tax_number", m.getCompanyTaxNumber());
        v.put("business_premise_id", m.getBusinessPremiseId());
        v.put("electronic_device_id", m.getElectronicDeviceId());
        v.put("zoi", m.getZoi());
        v.put("eor", m.getEor());
        //A missing slip is stored as an empty string
        v.put("elly_slip", m.getEllySlip() == null ? "" : m.getEllySlip());
        return v;
    }

    private void writeChildren(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Items and payment are replaced first; the three resolve steps then update the order row
        // itself, so their values are written after valuesOf's.
        writeItems(db, order, orderId);
        writePayments(db, order, orderId);
        // Each resolve step only writes when it finds a match, so a missing partner, operator or
        // original leaves the order row as valuesOf wrote it.
        resolvePartner(db, order, orderId);
        resolveOperator(db, order, orderId);
        resolveStorno(db, order, orderId);
    }

    private void writeItems(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Old lines are deleted first, so updating an order replaces its lines instead of adding
        // to them.
        db.delete(ITEMS, "order_id = ?", new String[] { String.valueOf(orderId) });
        ArrayList<Row> lines = order.getOriginalOrderList();
        // A null line list leaves the order with no items after the delete above.
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            Row r = lines.get(i);
            ContentValues v = new ContentValues();
            v.put("order_id", orderId);
            // The list index becomes sort_order, which readItems uses to restore the order.
            v.put("sort_order", i);
            // Separators are stored with only order_id, sort_order and kind.
            if (OrderLines.isSeparator(r)) {
                v.put("kind", "separator");
                db.insert(ITEMS, null, v);
                continue;
            }
            // Unit price is kept in cents to avoid rounding error when stored.
            long unitCents = Cents.parse(OrderLines.get(r, 2));
            // A blank or unparseable quantity counts as 1 and a missing discount as 0, so a line
            // with only a price still gets a total.
            double quantity = parseDouble(OrderLines.get(r, 7), 1);
            double discount = parseDouble(OrderLines.get(r, 9), 0);
            v.put("kind", "item");
            v.put("article_code", OrderLines.get(r, 0));
            v.put("name", OrderLines.get(r, 1));
            v.put("unit_price_cents", unitCents);
            v.put("barcode", OrderLines.get(r, 3));
            v.put("tax_rate", parseDouble(OrderLines.get(r, 4), 0));
            v.put("classification", OrderLines.get(r, 5));
            v.put("unit", OrderLines.get(r, 6));
            v.put("quantity", quantity);
            v.put("comment", OrderLines.get(r, 8));
            v.put("discount_pct", discount);
            // Line total in cents after the percentage discount, e.g. 250 cents × quantity 2 × (1
            // − 10/100) = 450 cents; Math.round handles fractional quantities.
            v.put("line_total_cents", Math.round(unitCents * quantity * (1 - discount / 100)));
            putPricing(v, r.pricing);
            db.insert(ITEMS, null, v);
        }
    }

    private static void putPricing(ContentValues v, LinePricing pricing) {
        // Without a source the pricing columns are left out of the insert; readPricing treats that
        // as no pricing.
        if (pricing == null || pricing.source == null) {
            return;
        }
        v.put("price_source", pricing.source);
        // Each optional pricing field is put only when present, so null fields are simply omitted.
        if (pricing.catalogueCents != null) {
            v.put("catalogue_price_cents", pricing.catalogueCents);
        }
        if (pricing.priceListId != null) {
            v.put("price_list_id", pricing.priceListId);
        }
        if (pricing.priceListName != null) {
            v.put("price_list_name", pricing.priceListName);
        }
    }

    private static LinePricing readPricing(Cursor c) {
        // string() returns "" for a NULL value or a missing column, so either case yields no
        // pricing.
        String source = string(c, "price_source");
        // A line without a price_source gives a null pricing.
        if (source.isEmpty()) {
            return null;
        }
        LinePricing pricing = new LinePricing();
        pricing.source = source;
        int catIdx = c.getColumnIndexOrThrow("catalogue_price_cents");
        pricing.catalogueCents = c.isNull(catIdx) ? null : c.getLong(catIdx);
        // Empty text in the price list columns is read back as null, matching the null values
        // putPricing left out.
        pricing.priceListId = string(c, "price_list_id").isEmpty() ? null : string(c, "price_list_id");
        pricing.priceListName = string(c, "price_list_name").isEmpty() ? null : string(c, "price_list_name");
        return pricing;
    }

    private void writePayments(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Replaced like the items; a null payment method leaves the order with no payment row at
        // all.
        db.delete(PAYMENTS, "order_id = ?", new String[] { String.valueOf(orderId) });
        if (order.getPaymentMethod() == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("order_id", orderId);
        v.put("method", order.getPaymentMethod());
        // One payment of the whole order total, dated with the order's date.
        v.put("amount_cents", Cents.parse(order.getTotal()));
        v.put("paid_at", order.getDateString());
        v.put("sort_order", 0);
        db.insert(PAYMENTS, null, v);
    }

    /** Connects the order to a still-known partner. A code with no master record stays text-only. */
    private void resolvePartner(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Without a buyer code there is nothing to link, and the order keeps only its text fields.
        String code = order.getBuyer();
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        // The code is trimmed before matching; if several partners share a code, the lowest ord
        // wins.
        Cursor c = db.query("partners", new String[] { "id", "name", "tax_number" },
                "code = ?", new String[] { code.trim() }, null, null, "ord ASC", "1");
        try {
            if (!c.moveToFirst()) {
                return;
            }
            ContentValues v = new ContentValues();
            v.put("partner_id", c.getLong(0));
            Partner partner = order.getOriginalPartner();
            // The partner's current name fills buyer_name only when the order carries no name of
            // its own.
            if (partner == null || partner.getName() == null || partner.getName().isEmpty()) {
                v.put("buyer_name", c.getString(1));
            }
            // Likewise the partner's tax number is used only when the order's buyer tax number is
            // empty.
            if (order.getBuyerTaxNumber().isEmpty()) {
                v.put("buyer_tax_number", c.getString(2));
            }
            db.update(ORDERS, v, "id = ?", new String[] { String.valueOf(orderId) });
        } finally {
            c.close();
        }
    }

    private void resolveOperator(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Matches on either the issuer's tax number or username; null values become "" so they
        // match only operators stored with an empty value.
        Cursor c = db.query("operators", new String[] { "id" }, "tax_number = ? OR username = ?",
                new String[] { nullToEmpty(order.getIzstavljalecTaxnum()),
                        nullToEmpty(order.getIzstavljalecUsername()) },
                null, null, "ord ASC", "1");
        try {
            if (!c.moveToFirst()) {
                return;
            }
            ContentValues v = new ContentValues();
            v.put("operator_id", c.getLong(0));
            db.update(ORDERS, v, "id = ?", new String[] { String.valueOf(orderId) });
        } finally {
            c.close();
        }
    }

    /**
     * Links a storno document to its original and marks the original as stornoed, all within the
     * caller's transaction.
     */
    private void resolveStorno(SQLiteDatabase db, OrderViewModel order, int orderId) {
        Integer originalNumber = parseIntOrNull(order.getOriginalOfStorno_InvoiceNumber());
        if (originalNumber == null) {
            return;
        }
        // The original is always looked up as a "racun" in the business year taken from the
        // storno's own date.
        Cursor c = db.query(ORDERS, new String[] { "id" },
                "document_type = ? AND business_year = ? AND number = ?",
                new String[] { "racun", String.valueOf(yearOf(order.getDateString())),
                        String.valueOf(originalNumber) },
                null, null, null, "1");
        try {
            if (!c.moveToFirst()) {
                return;
            }
            // When no original matches, neither link nor flag is written and the storno keeps only
            // storno_of_number.
            long originalId = c.getLong(0);
            ContentValues link = new ContentValues();
            link.put("storno_of_order_id", originalId);
            // The link written here is what getStornoOriginal prefers over searching by number.
            db.update(ORDERS, link, "id = ?", new String[] { String.valueOf(orderId) });
            ContentValues voided = new ContentValues();
            voided.put("is_stornoed", 1);
            // The original's is_stornoed flag is set here, so saving a storno also changes the
            // original row.
            db.update(ORDERS, voided, "id = ?", new String[] { String.valueOf(originalId) });
        } finally {
            c.close();
        }
    }

    @Override
    public void saveTaxes(int orderId, List<TaxLine> lines) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Existing tax lines are deleted first, so the list replaces the stored set; an empty
            // list clears it.
            db.delete(TAX, "order_id = ?", new String[] { String.valueOf(orderId) });
            for (TaxLine line : lines) {
                ContentValues v = new ContentValues();
                v.put("order_id", orderId);
                v.put("kind", line.kind);
                v.put("tax_rate", line.rate);
                v.put("taxable_cents", line.taxableCents);
                v.put("tax_cents", line.taxCents);
                db.insert(TAX, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void assignToZReport(List<Integer> orderIds, long zReportId) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("z_report_id", zReportId);
            // Each id is updated separately, but the shared transaction makes the assignment
            // all-or-nothing; ids that do not exist update no rows.
            for (Integer id : orderIds) {
                db.update(ORDERS, v, "id = ?", new String[] { String.valueOf(id) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void saveSignature(int orderId, Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stored as PNG, which is lossless, so the quality argument has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues v = new ContentValues();
        v.put("order_id", orderId);
        v.put("image", out.toByteArray());
        // replace inserts the row, and on a uniqueness conflict deletes the conflicting row first.
        db().replace(SIGNATURES, null, v);
    }

    @Override
    public Bitmap getSignature(int orderId) {
        Cursor c = db().query(SIGNATURES, new String[] { "image" }, "order_id = ?",
                new String[] { String.valueOf(orderId) }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            byte[] bytes = c.getBlob(0);
            // A missing or empty blob is treated as no signature.
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // decodeByteArray returns null when the bytes cannot be decoded, so the caller may
            // still get null here.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } finally {
            c.close();
        }
    }

    @Override
    public void saveEllySlip(int orderId, String slip) {
        ContentValues v = new ContentValues();
        // Unlike valuesOf, this stores the slip as given, so null is written as NULL rather than
        // "".
        v.put("elly_slip", slip);
        db().update(ORDERS, v, "id = ?", new String[] { String.valueOf(orderId) });
    }

    @Override
    public String getEllySlip(int orderId) {
        Cursor c = db().query(ORDERS, new String[] { "elly_slip" }, "id = ?",
                new String[] { String.valueOf(orderId) }, null, null, null);
        try {
            // null means the order does not exist; an existing order returns whatever slip text is
            // stored.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public void deleteOrder(int orderId) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String[] id = { String.valueOf(orderId) };
            // Child rows go before the order row; all six deletes commit together or not at all.
            db.delete(ITEMS, "order_id = ?", id);
            db.delete(PAYMENTS, "order_id = ?", id);
            db.delete(TAX, "order_id = ?", id);
            db.delete(SIGNATURES, "order_id = ?", id);
            db.delete(COPIES, "order_id = ?", id);
            // An unknown id deletes nothing and does not raise an error.
            db.delete(ORDERS, "id = ?", id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAllOrders() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String year = String.valueOf(thisYear());
            // Children are selected through a subquery on orders, so they must be deleted while
            // the current-year order rows still exist.
            String childScope = "order_id IN (SELECT id FROM " + ORDERS + " WHERE business_year = ?)";
            db.delete(ITEMS, childScope, new String[] { year });
            db.delete(PAYMENTS, childScope, new String[] { year });
            db.delete(TAX, childScope, new String[] { year });
            db.delete(SIGNATURES, childScope, new String[] { year });
            db.delete(COPIES, childScope, new String[] { year });
            // Only the current business year is deleted; orders and child rows of other years
            // stay.
            db.delete(ORDERS, "business_year = ?", new String[] { year });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private boolean exists(int id) {
        // Used by upsertOrder to tell an update from a missing id.
        Cursor c = db().query(ORDERS, new String[] { "id" }, "id = ?",
                new String[] { String.valueOf(id) }, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    // ---- Content signature ---------------------------------------------------------------------------------------

    /**
     * The content signature of an order, built from the materialized fields:
     *
     * <ul>
     *   <li>{@code [[[tableName]]]partnerName|partnerSifra|}, or {@code ||} without a partner
     *   <li>per non-separator item: {@code barcode,unitPrice,qty,comment;} — prices with {@code ,}
     *       replaced by {@code .}, quantities too
     *   <li>per separator row: {@code LOCITEV;}
     * </ul>
     */
    static String contentOf(OrderViewModel m) {
        StringBuilder sb = new StringBuilder();
        // Example: table "T1", no partner and one line with barcode "123", price "2,50", quantity
        // "1" and no comment gives "[[[T1]]]||123,2.50,1,;".
        sb.append("[[[").append(nullToEmpty(m.getTableName())).append("]]]");
        Partner partner = m.getOriginalPartner();
        if (partner != null) {
            sb.append(nullToEmpty(partner.getName())).append("|")
                    .append(nullToEmpty(partner.getSifra())).append("|");
        } else {
            sb.append("||");
        }

        // Without lines the signature is just the table and partner part.
        ArrayList<Row> lines = m.getOriginalOrderList();
        if (lines == null) {
            return sb.toString();
        }
        for (Row r : lines) {
            if (OrderLines.isSeparator(r)) {
                sb.append("LOCITEV;");
                continue;
            }
            // Commas in price and quantity become dots so the same amount written with a comma or
            // a dot gives the same signature.
            sb.append(OrderLines.get(r, 3)).append(",")
                    .append(OrderLines.get(r, 2).replace(',', '.')).append(",")
                    .append(OrderLines.get(r, 7).replace(',', '.')).append(",")
                    .append(OrderLines.get(r, 8)).append(";");
        }
        return sb.toString();
    }

    // ---- Column helpers ------------------------------------------------------------------------------------------

    private static String string(Cursor c, String column) {
        // A column absent from the cursor or holding NULL becomes "", so callers never get null.
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    private static String companyTaxNumber(Cursor c) {
        //Rows without a stored tax number fall back to the registered one, then to the empty string.
        String stored = string(c, "company_tax_number");
        // A non-empty stored number is returned as is.
        if (!stored.isEmpty()) {
            return stored;
        }
        // The registered data is read from persistent storage; when it or its tax number is
        // missing the result is "".
        FursFiscalData registered = GPersistentFursData.GetOrNull();
        return registered != null && registered.getTaxnum() != null ? registered.getTaxnum() : "";
    }

    private static String number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // Missing column or NULL value becomes "" rather than "0".
        if (i < 0 || c.isNull(i)) {
            return "";
        }
        double d = c.getDouble(i);
        // Whole numbers drop the ".0", e.g. 2.0 becomes "2" and 2.5 stays "2.5"; infinity is
        // excluded because casting it to long would not keep its value.
        return d == Math.floor(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static int parseInt(String s) {
        // A blank or non-numeric string becomes 0.
        Integer n = parseIntOrNull(s);
        return n == null ? 0 : n;
    }

    private static Integer parseIntOrNull(String s) {
        // Surrounding spaces are ignored; blank, null or non-numeric input gives null, never an
        // exception.
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double parseDouble(String s, double fallback) {
        if (s == null || s.trim().isEmpty()) {
            return fallback;
        }
        try {
            // A decimal comma is accepted, e.g. "1,5" parses as 1.5; anything else unparseable
            // returns the fallback.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The business year of a stored date, falling back to the current year. */
    private static int yearOf(String isoDate) {
        // The first four characters are taken as the year; a shorter or non-numeric start falls
        // back to the current calendar year.
        if (isoDate != null && isoDate.length() >= 4) {
            try {
                return Integer.parseInt(isoDate.substring(0, 4));
            } catch (NumberFormatException ignored) {
                //fall through
            }
        }
        return thisYear();
    }
}
