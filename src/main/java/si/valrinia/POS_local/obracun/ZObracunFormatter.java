/*
 * Builds the text lines of a Z or X closing report for a fixed-width receipt. Format loads
 * invoices and delivery notes separately through ObracunOrdersRetriever, writes the header and one
 * section per non-empty document type, then the grand total. When any orders exist, it goes on to
 * write payment, operator, discount, invoice-count and closing sections in that order. Every money
 * amount comes from running orders through TotalPrice_ByTaxClass_OrderViewModel in totalOf, so
 * section totals and the grand total share one computation. The constructor's row width drives the
 * horizontal rules and the three-column rows.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.till.Quantity;

/**
 * Assembles the ordered report lines of a Z-obracun.
 *
 * <p>Layout:
 * <ol>
 *     <li>header: tax number, title line, date, first/last invoice number;</li>
 *     <li>sales to end customers and delivery notes ("dobavnice"), each
 *         split by article when {@link ObracunSettings#showArtikli()} and
 *         by VAT when the seller is a VAT payer;</li>
 *     <li>grand total;</li>
 *     <li>forms of payment with totals;</li>
 *     <li>total movement by operator;</li>
 *     <li>optional discount specification;</li>
 *     <li>per-operator invoice counts;</li>
 *     <li>"who closed the cash register" footer.</li>
 * </ol>
 */
public class ZObracunFormatter {

    /**
     * Width of the horizontal rules; both constructors overwrite the default with row_width.
     */
    int chars = 32;

    /**
     * Gates both the tax-number header line and the per-VAT breakdown in each document section.
     */
    boolean zavezanec;


    public ZObracunFormatter(int row_width, FursFiscalData fd) {
        // A null fd counts as a non-VAT payer and leaves taxNumber empty, so the header prints no
        // tax-number line.
        this(row_width, fd != null && fd.isDavcniZavezanec());
        if (fd != null && fd.getTaxnum() != null) {
            // Assigned after delegation: the field initializer has already run inside the other
            // constructor, so this value is not reset to "".
            taxNumber = fd.getTaxnum();
        }
    }

    /** Formats for the given row width; the tax breakdown is shown only for VAT payers. */
    public ZObracunFormatter(int row_width, boolean isDavcniZavezanec) {
        zavezanec = isDavcniZavezanec;
        factory = new FormatterFactory(true);
        headerMap = PersistentMap.Get("persistInvoiceHeaderContent");
        footerMap = PersistentMap.Get("persistInvoiceFooterContent");
        this.row_width = row_width;

        chars = row_width;
    }

    private String taxNumber = "";

    /** Assembles the ordered report lines (header, sections, footer). */
    public ArrayList<String> Format(Context ctx, Obracun zobracun, String headerLine) throws Exception {
        // Invoices and delivery notes are fetched separately because later sections treat them
        // differently.
        ObracunOrdersRetriever orders = new ObracunOrdersRetriever(ctx);
        List<OrderViewModel> invoices = orders.getInvoices(zobracun);
        List<OrderViewModel> dobavnice = orders.getDobavnice(zobracun);

        ArrayList<String> lines = new ArrayList<>();
        RowFormatter rowFormatter = new RowFormatter(row_width);
        // Only invoices are passed, so the first/last number fallback never uses a delivery note.
        header(lines, zobracun, headerLine, invoices);

        // A section is omitted entirely when its list is empty.
        if (invoices.size() > 0) documentSection("Prodaja končnim kupcem", invoices, lines, rowFormatter);
        if (dobavnice.size() > 0) documentSection("Dobavnice", dobavnice, lines, rowFormatter);

        List<OrderViewModel> all = new ArrayList<>(invoices);
        all.addAll(dobavnice);
        // With no orders at all, only a zero grand total is printed; every later section,
        // including the closing footer, is skipped.
        if (all.isEmpty()) {
            lines.add(RowFormatter.hr(chars));
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ"
                    , money(0.0)));
        } else {
            lines.add(RowFormatter.hr(chars));
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ"
                    , money(totalOf(all))));
            // The lists stay separate here because delivery notes are shown as one lump line
            // rather than split by payment method; the invoice-count section likewise uses
            // invoices only.
            naciniPlacila(invoices, dobavnice, lines, rowFormatter);
            prometPoOsebju(all, lines, rowFormatter);
            specifikacijaPopustov(all, lines, rowFormatter);
            specifikacijaSteviloRacunov(invoices, lines, rowFormatter);
            blagajnoZakljucil(all, lines, zobracun);
        }
        return lines;
    }

    /** The document header: tax number, title line, date, first/last invoice number. */
    private void header(ArrayList<String> lines, Obracun z, String headerLine, List<OrderViewModel> invoices) {
        // The tax number is printed only for a VAT payer that also has a non-empty number.
        if (zavezanec) {
            if (!taxNumber.isEmpty()) {
                lines.add("Ident.št. za DDV: " + taxNumber);
            }            
        }
        lines.add(headerLine);
        Date datum = z.getDate();
        if (datum != null) {
            lines.add("Datum : " + new SimpleDateFormat("dd.MM.yyyy").format(datum));
        }
        String first = shortNumber(z.getStartingInvoiceNumber(), invoices, true);
        String last = shortNumber(z.getEndInvoiceNumber(), invoices, false);
        // The range line appears only when both ends resolve to a non-empty number.
        if (!first.isEmpty() && !last.isEmpty()) {
            lines.add("Računi od " + first + " do " + last);
        }
    }

    /**
     * The printed form of an invoice number: the part after the last dash.
     * Falls back to the number of the first/last invoice when the
     * Z-obracun field was never set.
     */
    private String shortNumber(String fromZobracun, List<OrderViewModel> invoices, boolean first) {
        String full = fromZobracun;
        // A blank stored value falls back to the first or last element in the order the retriever
        // returned the invoices.
        if ((full == null || full.trim().isEmpty()) && !invoices.isEmpty()) {
            full = invoices.get(first ? 0 : invoices.size() - 1).getInvoiceNumber();
        }
        if (full == null) return "";
        full = full.trim();
        int dash = full.lastIndexOf('-');
        // "B1-15" gives "15"; "ABC-" has nothing after its dash and is returned whole; a number
        // with no dash is returned trimmed.
        if (dash >= 0 && dash + 1 < full.length()) {
            return full.substring(dash + 1);
        }
        return full;
    }

    private void documentSection(String title, List<OrderViewModel> orders, ArrayList<String> lines, RowFormatter rowFormatter) throws Exception {
        lines.add(RowFormatter.hr(chars));
        lines.add(title);
        lines.add(RowFormatter.hr(chars));
        // The article and VAT breakdowns are independent; the "Skupaj" row below is always
        // computed by totalOf, not summed from those rows.
        if (ObracunSettings.showArtikli()) poArtiklih(orders, lines);
        if (zavezanec) poDavkih(orders, lines);
        lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("Skupaj"
                , money(totalOf(orders))));
    }

    private void poArtiklih(List<OrderViewModel> orders, ArrayList<String> lines) {
        lines.add(cols3("Artikel","Kol.","Vrednost"));
        lines.add(RowFormatter.hr(chars));
        // Items of all orders are grouped by item id together with discount, so the same article
        // sold at two discounts gives two rows, each with summed price and quantity.
        Map<GroupingUtils.GroupKey, AggregationResult> invoicesByNameAndDiscount_Output =
                GroupingUtils.groupByAttributesAndAggregateMultiple(
                        orders,
                        // Key Extractor (item id and discount together)
                        item -> new GroupingUtils.GroupKey(item.getItemId(), item.getDiscount()),
                        // Price Extractor
                        InvoiceItem::getPrice,
                        // Quantity Extractor
                        InvoiceItem::getQuantity
                );

        for (Map.Entry<GroupingUtils.GroupKey, AggregationResult> entry : invoicesByNameAndDiscount_Output.entrySet()) {


            GroupingUtils.GroupKey uniqueKey = entry.getKey();
            AggregationResult result = entry.getValue();
            // The label comes from the item stored in the key; id and name are joined by a space,
            // and either may be missing. For example, id "12" and name "Kava" give "12 Kava",
            // which cols3 then cuts to the left column width.
            InvoiceItem item = (InvoiceItem) uniqueKey.originalItem;

            String label;

            if (item.getItemId() == null) {
                label = "";
            } else {
                label = item.getItemId().trim();
            }
            if (item.getName() != null && ! item.getName().trim().isEmpty()) {
                label  = label + ((label.isEmpty()) ? "" : " ") + item.getName().trim();
            }

            lines.add(cols3(
                    label,

                    Quantity.shown(BigDecimal.valueOf(result.getQuantitySum())),

                    money(result.getPriceSum())
            ));
            // Discounted groups get an extra indented line with the rate.
            double discount = discountOf(uniqueKey);
            if (discount != 0.0) {
                lines.add("   " + money(discount) + " % popust");
            }
        }
    }

    /** null-safe parse of the discount key column; "" or unparsable counts as no discount. */
    private double discountOf(GroupingUtils.GroupKey key) {
        // Attribute 1 is the discount.
        String o = "" + key.attributes.get(1);
        // "" + null yields the string "null", which fails parsing and so also returns 0.0 through
        // the catch.
        if (o.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(o);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private void poDavkih(List<OrderViewModel> orders, ArrayList<String> lines) {
        lines.add(cols3("% DDV","Davek","Vrednost"));
        lines.add(RowFormatter.hr(chars));
        // A TreeMap keyed by rate keeps the rows in ascending rate order; each value holds [tax,
        // gross].
        Map<Double, double[]> vat = new TreeMap<>(); // [davek, vrednost]
        for (OrderViewModel mdl: orders) {
            try {
                // An order whose tax calculation throws is skipped here, while totalOf would
                // propagate the same exception, so these rows are best effort.
                SFurs_TaxesPerSeller tps = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
                for (SFurs_VAT vr: tps.getVat_list()) {
                    double[] acc = vat.get(vr.getTaxRate());
                    if (acc == null) acc = new double[]{0.0, 0.0};
                    acc[0] += vr.getTaxAmount();
                    // Gross is taxable plus tax: taxable 10.00 with tax 2.20 at a rate of 22 adds
                    // 2.20 and 12.20, printed as "22  2.20  12.20".
                    acc[1] += vr.getTaxableAmount() + vr.getTaxAmount();
                    // Only needed for a newly created array; an existing one has already been
                    // updated in place.
                    vat.put(vr.getTaxRate(),acc);
                }
            } catch (Exception ignored) { /* orders whose taxes cannot be computed are skipped */ }
        }
        for (Map.Entry<Double, double[]> e: vat.entrySet()) {
            lines.add(cols3(trimRate(e.getKey()), money(e.getValue()[0]), money(e.getValue()[1])));
        }
    }

    private void naciniPlacila(List<OrderViewModel> invoices, List<OrderViewModel> dobavnice, ArrayList<String> lines, RowFormatter rowFormatter) throws Exception {
        lines.add(RowFormatter.hr(chars));
        lines.add("NAČINI PLAČILA");
        lines.add(RowFormatter.hr(chars));
        // Invoices are split by payment method, with each order's gross added to its method.
        for (Map.Entry<String, Double> e: byPaymentMethod(invoices).entrySet()) {
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround(e.getKey(),
                    money(e.getValue())));
        }
        lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ",
                money(totalOf(invoices))));
        // Delivery notes add one "Dobavnica" line plus their own second SKUPAJ line, kept apart
        // from the invoice SKUPAJ above.
        if (!dobavnice.isEmpty()) {
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("Dobavnica",
                    money(totalOf(dobavnice))));
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ",
                    money(totalOf(dobavnice))));
        }
    }

    private void prometPoOsebju(List<OrderViewModel> orders, ArrayList<String> lines, RowFormatter rowFormatter) throws Exception {
        lines.add("");
        lines.add("PROMET PO OSEBJU");
        lines.add(RowFormatter.hr(chars));
        // Covers invoices and delivery notes together, so a delivery note counts under its own
        // payment method, or "Neznano", within its operator.
        for (Map.Entry<String, List<OrderViewModel>> group: byOperator(orders).entrySet()) {
            lines.add(group.getKey());
            for (Map.Entry<String, Double> e: byPaymentMethod(group.getValue()).entrySet()) {
                lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround(e.getKey(),
                        money(e.getValue())));
            }
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ",
                    money(totalOf(group.getValue()))));
        }
    }

    private void specifikacijaPopustov(List<OrderViewModel> orders, ArrayList<String> lines, RowFormatter rowFormatter) {
        // The whole section is omitted when no item in any order has a non-zero discount.
        if (!anyDiscount(orders)) return;
        lines.add("");
        lines.add("SPECIFIKACIJA POPUSTOV");
        lines.add(RowFormatter.hr(chars));
        for (Map.Entry<String, List<OrderViewModel>> group: byOperator(orders).entrySet()) {
            Map<Double, Double> perRate = new TreeMap<>();
                Map<GroupingUtils.GroupKey, AggregationResult> interestingPops;

                // The same item-and-discount grouping as the article breakdown, restricted to one
                // operator's orders.
                interestingPops = GroupingUtils.groupByAttributesAndAggregateMultiple(
                        group.getValue(),
                        itm -> new GroupingUtils.GroupKey(itm.getItemId(), itm.getDiscount()),
                        InvoiceItem::getPrice,
                        InvoiceItem::getQuantity);



                for (Map.Entry<GroupingUtils.GroupKey, AggregationResult> p: interestingPops.entrySet()) {
                    double discount = discountOf(p.getKey());
                    if (discount == 0.0) continue;
                    Double acc = perRate.get(discount);
                    // Aggregated prices are summed per discount rate. An operator with groups at
                    // 10 % worth 5.00 and 3.00 and one at 20 % worth 4.00 prints "10 %" 8.00, "20
                    // %" 4.00 and SKUPAJ 12.00.
                    perRate.put(discount, (acc == null ? 0.0 : acc) + p.getValue().getPriceSum());
                }
            // Operators without discounted items get no block at all.
            if (perRate.isEmpty()) continue;
            lines.add(group.getKey());
            double total = 0;
            for (Map.Entry<Double, Double> e: perRate.entrySet()) {
                total += e.getValue();
                lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround(trimRate(e.getKey()) + " %",
                        money(e.getValue())));
            }
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ",
                    money(total)));
        }
    }

    /**
     * Regroups all orders only to find out whether any key carries a non-zero discount.
     */
    private boolean anyDiscount(List<OrderViewModel> orders) {
        Map<GroupingUtils.GroupKey, AggregationResult> interestingPops;

        interestingPops = GroupingUtils.groupByAttributesAndAggregateMultiple(
                orders,
                itm -> new GroupingUtils.GroupKey(itm.getItemId(), itm.getDiscount()),
                InvoiceItem::getPrice,
                InvoiceItem::getQuantity);

        for (GroupingUtils.GroupKey p: interestingPops.keySet()) {
            if (discountOf(p) != 0.0) return true;
        }
        return false;
    }

    private void specifikacijaSteviloRacunov(List<OrderViewModel> invoices, ArrayList<String> lines, RowFormatter rowFormatter) {
        // Counts invoices only; delivery notes are not included in this section.
        if (invoices.isEmpty()) return;
        lines.add("");
        lines.add("SPECIFIKACIJA ŠTEVILA RAČUNOV");
        lines.add(RowFormatter.hr(chars));
        int total = 0;
        for (Map.Entry<String, List<OrderViewModel>> group: byOperator(invoices).entrySet()) {
            int count = group.getValue().size();
            total += count;
            lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround(group.getKey(),
                    String.valueOf(count)));
        }
        lines.add(rowFormatter.Fit2StringsToNCharsSpaceAround("SKUPAJ", String.valueOf(total)));
    }

    private void blagajnoZakljucil(List<OrderViewModel> orders, ArrayList<String> lines, Obracun z) {
        // Id 0 marks the X report (see ZObracunText.headerLine), which gets no closing footer.
        if (z.getId() == 0) return;
        lines.add("");
        lines.add("Blagajno zaključil:");
        // Lists every operator who issued any order, in first-appearance order.
        for (String operator: byOperator(orders).keySet()) {
            lines.add(operator);
        }
        // A missing report date falls back to the current time.
        Date datum = z.getDate() == null ? new Date() : z.getDate();
        lines.add(new SimpleDateFormat("dd.MM.yyyy").format(datum) + " ob "
                + new SimpleDateFormat("HH:mm").format(datum));
    }

    // ---------------------------------------------------------------- //
    // Helpers
    // ---------------------------------------------------------------- //

    /** Gross total of the given orders (VAT plus amounts without VAT). */
    private double totalOf(List<OrderViewModel> orders) throws Exception {
        double sum = 0;
        for (OrderViewModel mdl: orders) {
            SFurs_TaxesPerSeller tps = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
            // The order's gross is its VAT plus its amount without VAT; an exception from Execute
            // propagates and aborts Format.
            sum += TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(tps)
                    + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(tps);
        }
        return sum;
    }

    /** Gross total per form of payment, in first-appearance order. */
    private Map<String, Double> byPaymentMethod(List<OrderViewModel> orders) throws Exception {
        Map<String, Double> sums = new LinkedHashMap<>();
        for (OrderViewModel mdl: orders) {
            String method = mdl.getPaymentMethod();
            // Orders with a blank payment method are grouped under "Neznano".
            if (method == null || method.trim().isEmpty()) method = "Neznano";
            Double acc = sums.get(method);
            // Each order is wrapped in a one-element list so totalOf can be reused for its gross.
            sums.put(method, (acc == null ? 0.0 : acc) + totalOf(Arrays.asList(mdl)));
        }
        return sums;
    }

    /** Orders grouped by issuing operator; insertion-ordered. */
    private Map<String, List<OrderViewModel>> byOperator(List<OrderViewModel> orders) {
        Map<String, List<OrderViewModel>> groups = new LinkedHashMap<>();
        for (OrderViewModel mdl: orders) {
            String operator = mdl.getIzstavljalecUsername();
            // Orders with no issuer name are grouped under "Neznan"; the LinkedHashMap keeps
            // operators in order of first appearance.
            if (operator == null || operator.trim().isEmpty()) operator = "Neznan";
            List<OrderViewModel> list = groups.get(operator);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(operator, list);
            }
            list.add(mdl);
        }
        return groups;
    }

    int row_width;
    FormatterFactory factory;
    Map<String, String> headerMap;
    Map<String, String> footerMap;

    /** Three fixed-width columns: name left, quantity middle, money right. */
    private String cols3(String left, String mid, String right) {
        // 32 chars wide receipt: 18 + 5 + 9
         int wL = row_width - 9 - 5, wM = 5, wR = 9;
        // A row width under 15 leaves no room for the left column, so the three values are just
        // joined with spaces.
        if (wL < 1) return left + " " + mid + " " + right;
        // Only the left column is cut; a longer middle or right value is not truncated and makes
        // the row wider than row_width.
        if (left.length() > wL) left = left.substring(0, wL);
        // At width 32 the columns are 18, 5 and 9 characters: the name is padded right, and
        // quantity and money are padded left.
        return padRight(left, wL) + padLeft(mid, wM) + padLeft(right, wR);
    }

    private static String padRight(String s, int w) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < w) sb.append(' ');
        return sb.toString();
    }

    private static String padLeft(String s, int w) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < w) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    private static String money(double v) {
        // Two decimals, with the separator taken from RowFormatter.PRINT_LOCALE.
        return String.format(RowFormatter.PRINT_LOCALE, "%.2f", v);
    }

    private static String trimRate(double rate) {
        // A whole rate such as 22.0 prints as "22", while 9.5 prints as "9.50". Infinity is
        // excluded because it equals its own floor and would otherwise be cast to a long.
        if (rate == Math.floor(rate) && !Double.isInfinite(rate)) return String.valueOf((long) rate);
        return String.format(RowFormatter.PRINT_LOCALE, "%.2f", rate);
    }
}
