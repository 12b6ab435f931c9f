/*
 * Turns one legacy order's JSON text into a ParsedOrder without ever throwing for bad input:
 * empty, unparseable or non-object text yields an empty order carrying one warning. For an object,
 * parse runs four readers in turn, each filling its own fields: scalars with total and currency,
 * the two FURS strings, the item rows and the partner. Item rows are positional cell arrays, so
 * ColumnIndex first maps each field to a cell position by matching header captions, with fixed
 * positions as fallback. The opt helpers and cellValue turn missing or mistyped keys and cells
 * into null.
 */
package si.valrinia.POS_local.data.sqlite.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Parses one old order's JSON blob into a {@link ParsedOrder}.
 *
 * <p>Apart from the scalar keys, the items and the header row are positional arrays of cells,
 * each cell carrying its text under {@code Value}.
 *
 * <p>Pure JSON, no SQLite and no Android - so it is unit-testable on the plain JVM.
 */
public class OrderJsonParser
{
    /**
     * Header captions searched by ColumnIndex.find, each field trying an exact match, then a
     * prefix match, then its optional suffix.
     */
    static final String HEADER_CODE           = "Šifra artikla";

    /** Suffix fallback for the article code caption. */
    static final String HEADER_CODE_SUFFIX    = "ifra artikla";
    static final String HEADER_NAME           = "Naziv";
    static final String HEADER_QUANTITY       = "Količina";

    /** Suffix fallback for the quantity caption. */
    static final String HEADER_QUANTITY_SUFFIX = "ina";
    static final String HEADER_BARCODE        = "Barkoda";
    static final String HEADER_PRICE          = "Cena";
    static final String HEADER_TAX            = "Davek";
    static final String HEADER_CLASSIFICATION = "Razvrstitev";
    static final String HEADER_COMMENT        = "Komentar";
    static final String HEADER_DISCOUNT       = "Popust";
    /**
     * An item row whose first cell value equals this marker is skipped and does not take a
     * sortOrder.
     */
    static final String SEPARATION            = "SEPARATION";

    /** Currency used when the total carries no currency letters. */
    private static final String CURRENCY_DEFAULT = "EUR";

    /**
     * The returned order is never null; problems end up in its warnings list, so callers must
     * check warnings instead of catching exceptions.
     */
    public ParsedOrder parse(String json)
    {
        ParsedOrder order = new ParsedOrder();
        if(json == null || json.trim().isEmpty())
        {
            order.warn("blob is empty");
            return order;
        }

        JsonElement root;
        try
        {
            // Malformed text makes Gson throw a RuntimeException subclass; only its simple class
            // name goes into the warning, not the blob content.
            root = new JsonParser().parse(json);
        }
        catch(RuntimeException ex)
        {
            order.warn("blob is not parseable json: " + ex.getClass().getSimpleName());
            return order;
        }

        // A top-level array or primitive is rejected here, so every reader below can assume it
        // gets an object.
        if(root == null || !root.isJsonObject())
        {
            order.warn("blob is not a json object");
            return order;
        }

        JsonObject blob = root.getAsJsonObject();

        // The readers write separate fields; their order only decides the order of warnings, so a
        // missing total is reported before item problems.
        readScalars(blob, order);
        readFiscal(blob, order);
        readItems(blob, order);
        readPartner(blob, order);

        return order;
    }

    private void readScalars(JsonObject blob, ParsedOrder order)
    {
        order.id                   = optInt(blob, "id");
        order.invoiceNumber        = optString(blob, "invoiceNumber");
        order.date                 = optString(blob, "date");
        order.exported             = optBool(blob, "exported");
        order.isStorno             = optBool(blob, "isStorno");
        order.isStornoed           = optBool(blob, "isStornoed");
        order.stornoOfInvoiceNumber = optString(blob, "originalOfStorno_InvoiceNumber");
        order.businessPremiseId    = optString(blob, "businessPremiseId");
        order.electronicDeviceId   = optString(blob, "electronicDeviceId");
        order.zoi                  = optString(blob, "zoi");
        order.eor                  = optString(blob, "eor");
        order.qrCode               = optString(blob, "qrcode");
        order.issuerTaxNumber      = optString(blob, "izstavljalecTaxnum");
        order.issuerUsername       = optString(blob, "izstavljalecUsername");
        order.buyerCode            = optString(blob, "buyer");
        order.buyerTaxNumber       = optString(blob, "txtDavcnaSt");
        order.comment              = optString(blob, "comment");
        order.introText            = optString(blob, "uvodniTekst");
        order.paymentMethod        = optString(blob, "paymentMethod");
        order.ellySlip             = optString(blob, "ellySlip");
        order.isSi                 = optBool(blob, "isSI");
        order.copyNumber           = optInt(blob, "stevilkaKopije");
        order.contentRaw           = optString(blob, "content");

        // optString also returns the text of a numeric primitive, so a total stored as a number
        // still reaches the parsing below.
        String total = optString(blob, "total");
        if(total == null)
            order.warn("no total in the blob");
        else
        {
            order.totalCents = Money.parseToCents(total);
            order.currency   = currencyOf(total);
        }
    }

    private void readPartner(JsonObject blob, ParsedOrder order)
    {
        JsonObject partner = optObject(blob, "originalPartner");
        if(partner == null) return;

        ParsedPartner p = new ParsedPartner();
        p.name = optString(partner, "name");
        p.code = optString(partner, "sifra");

        JsonObject row = optObject(partner, "row");
        // A missing row or Columns array leaves values empty, while name and code are still read.
        JsonArray columns = row == null? null : optArray(row, "Columns");
        if(columns != null)
            for(JsonElement cell : columns)
            {
                String v = cell != null && cell.isJsonObject()? optString(cell.getAsJsonObject(), "Value") : null;
                // Each cell adds exactly one entry, with non-object or valueless cells as empty
                // strings, so positions stay aligned with the source columns.
                p.values.add(v == null? "" : v);
            }

        // A partner with neither name nor code is dropped, even when row cells were read.
        if(!p.isEmpty())
            order.partner = p;
    }

    private void readFiscal(JsonObject blob, ParsedOrder order)
    {
        // Both strings are kept as stored; they are not decoded here.
        order.fursRequestB64  = optString(blob, "xmlFursRequest");
        order.fursResponseB64 = optString(blob, "xmlFursResponse");
    }

    private void readItems(JsonObject blob, ParsedOrder order)
    {
        JsonArray list = optArray(blob, "originalOrderList");
        if(list == null)
        {
            order.warn("no originalOrderList - the order has no recoverable lines");
            return;
        }

        // With no header object every field takes its fixed position 0 to 8.
        ColumnIndex index = ColumnIndex.of(optObject(blob, "originalHeaderRow"));
        if(!index.fromHeader)
            order.warn("no header row - falling back to the default column order");

        // Only kept rows advance this counter, so items are numbered 0, 1, 2 without gaps even
        // when blank or separator rows sit between them.
        int sortOrder = 0;
        for(JsonElement e : list)
        {
            JsonObject row = e != null && e.isJsonObject()? e.getAsJsonObject() : null;
            JsonArray columns = row == null? null : optArray(row, "Columns");
            if(columns == null || columns.size() == 0) continue;

            // The marker is checked in cell 0 whatever position the code column has.
            if(SEPARATION.equals(cellValue(columns, 0)))
                continue;

            order.items.add(readItem(columns, index, sortOrder++));
        }
    }

    private ParsedItem readItem(JsonArray columns, ColumnIndex c, int sortOrder)
    {
        ParsedItem item = new ParsedItem();
        item.sortOrder = sortOrder;

        // Every cell is kept by position, including cells no field maps to.
        for(int i = 0; i < columns.size(); i++)
        {
            String v = cellValue(columns, i);
            item.values.add(v == null? "" : v);
        }

        item.articleCode    = cellValue(columns, c.code);
        item.name           = cellValue(columns, c.name);
        item.barcode        = cellValue(columns, c.barcode);
        item.classification = cellValue(columns, c.classification);
        item.comment        = cellValue(columns, c.comment);
        item.quantity       = Money.parseRate(cellValue(columns, c.quantity), 1);

        // the discount is kept as written, next to its parsed percentage
        item.discountRaw = cellValue(columns, c.discount);
        item.discountPct = Money.parseRate(item.discountRaw, 0);

        BigDecimal taxRate = Money.parseDecimal(cellValue(columns, c.taxRate));
        item.taxRate = taxRate == null? null : taxRate.doubleValue();

        BigDecimal price = Money.parseDecimal(cellValue(columns, c.price));
        // Without a readable price both unitPriceCents and lineTotalCents stay unset; for example
        // a price of 2.345 gives a unitPriceCents of 235.
        if(price != null)
        {
            item.unitPriceCents = price.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
            item.lineTotalCents = lineTotal(price, item.quantity, item.discountPct);
        }

        return item;
    }

    /**
     * price * quantity * (1 - discountPct / 100), rounded once to cents, half up.
     */
    private static long lineTotal(BigDecimal price, double quantity, double discountPct)
    {
        // The line total is rounded once from the exact price rather than from the rounded unit
        // price: 3 at 2.345 is 7.035, giving 704 cents, not 3 times 235 = 705. With price 10.00,
        // quantity 3 and discount 15 the product is 30.00 times 0.85 = 25.50, which is 2550 cents.
        BigDecimal total = price.multiply(BigDecimal.valueOf(quantity));
        if(discountPct != 0)
            total = total.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(discountPct).movePointLeft(2)));
        return total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** The letters of the total, upper-cased, or the default currency when it has none. */
    private static String currencyOf(String total)
    {
        // Only ASCII letters survive, upper-cased: "12,50 eur" gives "EUR", while "12,50 €" keeps
        // no letters and falls back to the default.
        String currency = total.replaceAll("[^A-Za-z]", "").trim();
        return currency.isEmpty()? CURRENCY_DEFAULT : currency.toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------------------------------
    // tolerant json readers - a missing or mistyped key is null, never a crash
    // ---------------------------------------------------------------------------------------

    static String optString(JsonObject o, String key)
    {
        // Objects and arrays come back as null; booleans and numbers come back as their text.
        JsonElement e = o == null? null : o.get(key);
        if(e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        return e.getAsString();
    }

    static Boolean optBool(JsonObject o, String key)
    {
        JsonElement e = o == null? null : o.get(key);
        if(e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        // Gson reads a string primitive with Boolean.parseBoolean, so any text other than true, in
        // any case, gives false rather than null.
        try { return e.getAsBoolean(); } catch(Exception ignored){ return null; }
    }

    static Integer optInt(JsonObject o, String key)
    {
        JsonElement e = o == null? null : o.get(key);
        if(e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        // A string primitive that is not a number makes getAsInt throw, which comes back here as
        // null.
        try { return e.getAsInt(); } catch(Exception ignored){ return null; }
    }

    static JsonArray optArray(JsonObject o, String key)
    {
        JsonElement e = o == null? null : o.get(key);
        return e != null && e.isJsonArray()? e.getAsJsonArray() : null;
    }

    static JsonObject optObject(JsonObject o, String key)
    {
        JsonElement e = o == null? null : o.get(key);
        return e != null && e.isJsonObject()? e.getAsJsonObject() : null;
    }

    private static String cellValue(JsonArray columns, int index)
    {
        // An index outside the row, such as a fallback position past the end of a short row, gives
        // null instead of an exception.
        if(index < 0 || index >= columns.size()) return null;
        JsonElement cell = columns.get(index);
        return cell != null && cell.isJsonObject()? optString(cell.getAsJsonObject(), "Value") : null;
    }

    /**
     * Where each column sits, read from {@code originalHeaderRow} by CAPTION, falling back to a
     * fixed position when the header or the caption is missing.
     */
    static final class ColumnIndex
    {
        /**
         * True whenever a header object exists, even one without a Columns array, in which case
         * every position is still a fallback.
         */
        final boolean fromHeader;

        final int code;
        final int name;
        final int price;
        final int barcode;
        final int taxRate;
        final int classification;
        final int quantity;
        final int comment;
        final int discount;

        private ColumnIndex(JsonObject header)
        {
            this.fromHeader = header != null;

            this.code           = find(header, HEADER_CODE, HEADER_CODE_SUFFIX, 0);
            this.name           = find(header, HEADER_NAME, null, 1);
            this.price          = find(header, HEADER_PRICE, null, 2);
            this.barcode        = find(header, HEADER_BARCODE, null, 3);
            this.taxRate        = find(header, HEADER_TAX, null, 4);
            this.classification = find(header, HEADER_CLASSIFICATION, null, 5);
            this.quantity       = find(header, HEADER_QUANTITY, HEADER_QUANTITY_SUFFIX, 6);
            this.comment        = find(header, HEADER_COMMENT, null, 7);
            this.discount       = find(header, HEADER_DISCOUNT, null, 8);
        }

        /**
         * Built once per order, so the caption searches do not repeat for every row.
         */
        static ColumnIndex of(JsonObject header)
        {
            return new ColumnIndex(header);
        }

        private static int find(JsonObject header, String caption, String suffix, int fallback)
        {
            // Positions are resolved per field on their own, so two fields can end up on the same
            // column.
            JsonArray columns = header == null? null : optArray(header, "Columns");
            if(columns == null) return fallback;

            // exact caption first
            for(int i = 0; i < columns.size(); i++)
            {
                String v = captionAt(columns, i);
                if(caption.equals(v)) return i;
            }
            // then a caption that starts with it, such as "Komentar:"
            for(int i = 0; i < columns.size(); i++)
            {
                String v = captionAt(columns, i);
                // The exact pass covers all columns first, so an exact caption further right wins
                // over an earlier prefixed one.
                if(v != null && v.startsWith(caption)) return i;
            }
            // finally the suffix, for captions whose leading letters differ
            if(suffix != null)
                for(int i = 0; i < columns.size(); i++)
                {
                    String v = captionAt(columns, i);
                    if(v != null && v.endsWith(suffix)) return i;
                }
            return fallback;
        }

        private static String captionAt(JsonArray columns, int i)
        {
            JsonElement cell = columns.get(i);
            // A JSON null cell is a JsonNull, not an object, so it yields a null caption and
            // matches nothing.
            return cell != null && cell.isJsonObject()? optString(cell.getAsJsonObject(), "Value") : null;
        }
    }
}
