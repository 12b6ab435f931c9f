/*
 * Turns a table's billed order rows into a request that Gson serializes. The of method fills the
 * header fields and replaces null strings with empty ones. It gives the request a fresh random id.
 * It converts each real order row into a Line whose price is already net of the row's discount.
 * MizaClosing builds the request's file name from the id and issue time, so every call produces a
 * distinct request, even when the same table is billed again.
 */
package si.valrinia.POS_local.valrinia_sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Body of a file asking Valrinia to close a table billed on this device. Gson writes each field
 * under its SerializedName key.
 */
public final class MizaCloseRequest {

    /**
     * Schema version written into each request, because new instances start with it through the
     * field initializer.
     */
    public static final int VERSION = 1;

    @SerializedName("Version") public int version = VERSION;
    @SerializedName("Id") public String id = "";
    @SerializedName("Device") public String device = "";
    @SerializedName("TaxNumber") public String taxNumber = "";
    @SerializedName("Invoice") public String invoice = "";
    @SerializedName("IssuedAt") public String issuedAt = "";
    @SerializedName("ReadAt") public String readAt = "";
    @SerializedName("TableNumber") public int tableNumber;
    @SerializedName("Lines") public List<Line> lines = new ArrayList<>();

    public static MizaCloseRequest of(int table, String device, String taxNumber, String invoice,
                                      String issuedAt, String readAt, List<Row> billed) {
        MizaCloseRequest request = new MizaCloseRequest();
        // A new UUID on every call. MizaClosing puts its first 8 characters in the file name, so
        // two requests for one table issued in the same second still get different files.
        request.id = UUID.randomUUID().toString();
        request.tableNumber = table;
        request.device = nullToEmpty(device);
        request.taxNumber = nullToEmpty(taxNumber);
        request.invoice = nullToEmpty(invoice);
        request.issuedAt = nullToEmpty(issuedAt);
        request.readAt = nullToEmpty(readAt);
        if (billed != null) {
            for (Row row : billed) {
                // Null rows and separator rows carry no article, so they produce no Line. A null
                // or empty billed list leaves lines empty.
                if (row == null || OrderLines.isSeparator(row)) {
                    continue;
                }
                // order row columns: 0 code, 1 name, 3 barcode, 7 quantity, 8 comment
                Line line = new Line();
                line.barcode = OrderLines.get(row, 3);
                line.code = OrderLines.get(row, 0);
                line.name = OrderLines.get(row, 1);
                // Quantity is parsed leniently, so "1,5" becomes 1.5 and unparseable text becomes
                // 0.
                line.quantity = MizaLineKey.number(OrderLines.get(row, 7));
                // Net price uses the same rounding as the matching key. A row priced 250 cents
                // with a 10% discount sends 225.
                line.unitPriceCents = MizaLineKey.netCents(row);
                line.comment = OrderLines.get(row, 8);
                request.lines.add(line);
            }
        }
        return request;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * One billed article. It has no discount field because unitPriceCents is already net.
     */
    public static final class Line {
        @SerializedName("Barcode") public String barcode = "";
        @SerializedName("Code") public String code = "";
        @SerializedName("Name") public String name = "";
        @SerializedName("Quantity") public double quantity;
        @SerializedName("UnitPriceCents") public long unitPriceCents;
        @SerializedName("Comment") public String comment = "";
    }
}
