/*
 * Builds the model of a kiosk order from order rows so Gson can write it: separator rows are
 * skipped, each row's cells are read by column index, the price text becomes cents and a percent
 * discount is applied per line. Each line total is rounded on its own and the order total is their
 * sum. The Id and CreatedAt values are filled in when the object is constructed.
 */
package si.valrinia.POS_local.kiosk;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/* The Gson shape of a kiosk order file uploaded to Valrinia. Money is in
 * integer cents.
 */
class KioskOrderJson {

    /**
     * Each new instance gets a fresh random UUID.
     */
    @SerializedName("Id") String id = UUID.randomUUID().toString();
    /**
     * Local time at construction, not at upload, to the second.
     */
    @SerializedName("CreatedAt") String createdAt = now();
    @SerializedName("Device") String device = "";
    @SerializedName("Number") int number;
    @SerializedName("Paid") boolean paid;
    @SerializedName("TotalCents") long totalCents;  // sum of LineTotalCents
    @SerializedName("Payment") String payment = "";
    /** The shop's tax number from the fiscal data, empty without it. */
    @SerializedName("TaxNumber") String taxNumber = "";
    @SerializedName("Lines") List<Line> lines = new ArrayList<>();

    // ---- construction -------------------------------------------------

    static KioskOrderJson of(int number, boolean paid, String payment,
                             String device, String taxNumber, List<Row> rows) {
        KioskOrderJson order = new KioskOrderJson();
        order.number = number;
        order.paid = paid;
        order.payment = payment == null ? "" : payment;
        order.device = device == null ? "" : device;
        order.taxNumber = taxNumber == null ? "" : taxNumber;
        // With null rows the order has no lines and a total of 0.
        if (rows == null) return order;
        for (Row row : rows) {
            if (row == null || OrderLines.isSeparator(row)) {
                continue;   // section separators carry no article to book
            }
            Line line = new Line();
            // Row columns read here: 0 code, 1 name, 2 price, 3 barcode, 7 quantity, 8 comment, 9
            // discount percent.
            line.barcode = OrderLines.get(row, 3);
            line.articleCode = OrderLines.get(row, 0);
            line.name = OrderLines.get(row, 1);
            // A quantity that is missing or does not parse counts as 1.
            line.quantity = number(OrderLines.get(row, 7), 1.0);
            line.unitPriceCents = cents(OrderLines.get(row, 2));
            line.comment = OrderLines.get(row, 8);
            double discount = number(OrderLines.get(row, 9), 0.0);
            // Example: 250 cents × 2 × (1 − 10/100) = 450; 199 × 3 × 0.85 = 507.45, which rounds
            // to 507.
            line.lineTotalCents = Math.round(line.unitPriceCents * line.quantity * (1.0 - discount / 100.0));
            order.lines.add(line);
            // The total adds up the rounded line totals, so it always equals the sum of
            // LineTotalCents in the file.
            order.totalCents += line.lineTotalCents;
        }
        return order;
    }

    /**
     * Euro text to integer cents, currency marks ignored ("0,90 EUR" -> 90).
     * Anything unparseable is 0 cents.
     */
    private static long cents(String value) {
        if (value == null) return 0L;
        // Commas become points, and everything except digits, points and minus signs is dropped:
        // "0,90 EUR" → "0.90" → 90.
        String cleaned = value.replace(",", ".").replaceAll("[^\\d.\\-]", "");
        if (cleaned.isEmpty() || "-".equals(cleaned) || ".".equals(cleaned)) return 0L;
        try { return Math.round(Double.parseDouble(cleaned) * 100.0); }
        catch (NumberFormatException e) { return 0L; }
    }

    private static double number(String value, double fallback) {
        if (value == null) return fallback;
        // Only commas are replaced and spaces trimmed here, so text like "2 kos" does not parse
        // and gives the fallback.
        String cleaned = value.replace(",", ".").trim();
        if (cleaned.isEmpty()) return fallback;
        try { return Double.parseDouble(cleaned); } catch (NumberFormatException e) { return fallback; }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---- the shape, field by field ------------------------------------

    static class Line {
        @SerializedName("Name") String name = "";
        @SerializedName("ArticleCode") String articleCode = "";
        @SerializedName("Barcode") String barcode = "";
        @SerializedName("Quantity") double quantity;
        @SerializedName("UnitPriceCents") long unitPriceCents;
        @SerializedName("LineTotalCents") long lineTotalCents;
        @SerializedName("Comment") String comment = "";
    }
}
