/*
 * Builds a plain-text period report as a list of printable lines from a set of orders and a date
 * range. Format splits the orders into delivery notes (document type "dobavnica") and invoices
 * (everything else), then appends sections in a fixed order: header, summary, sales by item, VAT
 * recap, turnover by user, by payment type, delivery notes and a grand total. Sections are skipped
 * when their input list is empty, and the VAT recap is also skipped when the seller is not
 * VAT-registered. Each amount comes from TotalPrice_ByTaxClass_OrderViewModel, computed afresh for
 * every order in every section.
 */
package si.valrinia.POS_local.obracun;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

public class PeriodReportFormatter {

    /**
     * Width used only for the horizontal rules; text rows are fitted to row_width by the
     * RowFormatter.
     */
    int chars = 32;
    int row_width;
    /**
     * Controls whether the VAT recap section is printed.
     */
    boolean zavezanec;

    public PeriodReportFormatter(int row_width, boolean isDavcniZavezanec) {
        this.row_width = row_width;
        this.zavezanec = isDavcniZavezanec;
    }

    /**
     * Returns one string per printed row. The dates are printed as given and are not used to
     * filter the orders.
     */
    public ArrayList<String> Format(List<OrderViewModel> allOrders,
                                     String dateFrom, String dateTo) throws Exception {
        ArrayList<String> result = new ArrayList<>();
        RowFormatter rf = new RowFormatter(row_width);

        List<OrderViewModel> racuni = new ArrayList<>();
        List<OrderViewModel> dobavnice = new ArrayList<>();
        for (OrderViewModel o : allOrders) {
            // The constant is on the left, so a null document type does not throw and the order is
            // counted as an invoice.
            if ("dobavnica".equals(o.getDocumentType())) {
                dobavnice.add(o);
            } else {
                racuni.add(o);
            }
        }

        // Header
        result.add(RowFormatter.hr(chars));
        result.add(rf.centerString("PERIODIČNO POROČILO"));
        result.add(RowFormatter.hr(chars));
        result.add(rf.Fit2StringsToNCharsSpaceAround("Od:", dateFrom));
        result.add(rf.Fit2StringsToNCharsSpaceAround("Do:", dateTo));
        result.add("");

        // Povzetek
        result.add(RowFormatter.hr(chars));
        result.add("Povzetek");
        result.add(RowFormatter.hr(chars));

        // These stay 0 when a list is empty; the isEmpty checks below keep that 0 from being
        // printed as a range.
        int firstRacun = 0, lastRacun = 0;
        int firstDob = 0, lastDob = 0;
        if (!racuni.isEmpty()) {
            int[] r = findInvoiceRange(racuni);
            firstRacun = r[0];
            lastRacun = r[1];
        }
        if (!dobavnice.isEmpty()) {
            int[] d = findInvoiceRange(dobavnice);
            firstDob = d[0];
            lastDob = d[1];
        }

        result.add(rf.Fit2StringsToNCharsSpaceAround("Število računov:", "" + racuni.size()));
        if (!racuni.isEmpty() && firstRacun <= lastRacun) {
            result.add("Od računa " + firstRacun + " do " + lastRacun);
        }
        result.add(rf.Fit2StringsToNCharsSpaceAround("Število dobavnic:", "" + dobavnice.size()));
        if (!dobavnice.isEmpty() && firstDob <= lastDob) {
            result.add("Od dobavnice " + firstDob + " do " + lastDob);
        }

        // Prodaja po artiklih
        if (!racuni.isEmpty()) {
            result.add("");
            result.add(RowFormatter.hr(chars));
            result.add("Prodaja po artiklih");
            result.add(RowFormatter.hr(chars));
            poPopustih(racuni, result, rf);
        }

        // DDV rekapitulacija
        if (zavezanec && !racuni.isEmpty()) {
            result.add("");
            result.add(RowFormatter.hr(chars));
            result.add("DDV rekapitulacija");
            result.add(RowFormatter.hr(chars));
            ddvRekapitulacija(racuni, result, rf);
        }

        // Po uporabnikih
        if (!racuni.isEmpty()) {
            result.add("");
            result.add(RowFormatter.hr(chars));
            result.add("Promet po uporabnikih");
            result.add(RowFormatter.hr(chars));
            poUporabnikih(racuni, result, rf);
        }

        // Po načinu plačila
        if (!allOrders.isEmpty()) {
            result.add("");
            result.add(RowFormatter.hr(chars));
            result.add("Promet po načinu plačila");
            result.add(RowFormatter.hr(chars));
            poNacinuPlacila(allOrders, result, rf);
        }

        // Dobavnice
        if (!dobavnice.isEmpty()) {
            result.add("");
            result.add(RowFormatter.hr(chars));
            result.add("Poročilo o dobavnicah");
            result.add(RowFormatter.hr(chars));
            poDobavnicah(dobavnice, result, rf);
        }

        // Skupaj
        result.add("");
        result.add(RowFormatter.hr(chars));
        vseSkupaj(allOrders, result, rf);

        return result;
    }

    /**
     * Returns {min, max} of the invoice numbers that parse as int, and skips the rest. If none
     * parse, the pair stays {Integer.MAX_VALUE, Integer.MIN_VALUE} and no range line is printed.
     */
    private int[] findInvoiceRange(List<OrderViewModel> orders) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (OrderViewModel o : orders) {
            try {
                int num = Integer.parseInt(o.getInvoiceNumber());
                if (num < min) min = num;
                if (num > max) max = num;
            } catch (NumberFormatException e) {
                // skip non-numeric invoice numbers
            }
        }
        return new int[]{min, max};
    }

    /**
     * Sums net plus VAT per order, e.g. net 10.00 and VAT 2.20 add 12.20. Unlike the section
     * builders, it lets a failed tax computation propagate out of Format.
     */
    private double calcTotal(List<OrderViewModel> orders) throws Exception {
        double total = 0;
        for (OrderViewModel mdl : orders) {
            SFurs_TaxesPerSeller tax = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
            total += TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(tax) + TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(tax);
        }
        return total;
    }

    private void vseSkupaj(List<OrderViewModel> orders, ArrayList<String> result, RowFormatter rf) throws Exception {
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", String.format(RowFormatter.PRINT_LOCALE, "%.2f",calcTotal(orders))));
    }

    /**
     * Groups the lines by item id and discount, so the same item sold at two discounts gives two
     * entries. Each entry prints a name row, a quantity/price row and, only for a non-zero
     * discount, a discount row.
     */
    private void poPopustih(List<OrderViewModel> orders, ArrayList<String> result, RowFormatter rf) throws Exception {
        result.add(rf.Fit2StringsToNCharsSpaceAround("Naziv", ""));
        result.add(rf.Fit2StringsToNCharsSpaceAround("Količina", "Cena"));
        result.add(RowFormatter.hr(chars));

        double totalItems = 0.0;

        Map<GroupingUtils.GroupKey, AggregationResult> groupedResults = GroupingUtils.groupByAttributesAndAggregateMultiple(
                orders,
                item -> new GroupingUtils.GroupKey(
                        item.getItemId(),
                        item.getDiscount()
                ),
                InvoiceItem::getPrice,
                InvoiceItem::getQuantity
        );

        for (Map.Entry<GroupingUtils.GroupKey, AggregationResult> entry : groupedResults.entrySet()) {
            GroupingUtils.GroupKey key = entry.getKey();
            AggregationResult total = entry.getValue();
            // Item count sums quantities rather than lines, so 2.5 kg of one item and 3 pieces of
            // another give 5.5.
            totalItems+=total.getQuantitySum();

            double popust = 0.0;

            // The second grouping attribute is the discount. An empty string means no discount,
            // and any other value must parse as a number, e.g. "10" prints "10.00 % popust".
            String tmp=key.attributes.get(1)+"";

            if (!tmp.equals(""))
                popust = Double.parseDouble(tmp);

            result.add(rf.Fit2StringsToNCharsSpaceAround(((InvoiceItem) key.originalItem).name, ""));
            result.add(rf.Fit2StringsToNCharsSpaceAround(Quantity.shown(BigDecimal.valueOf(total.getQuantitySum())), String.format(RowFormatter.PRINT_LOCALE, "%.2f", total.getPriceSum())));
            if(popust!=0.0)
                result.add(rf.FitStringToNChars(String.format(RowFormatter.PRINT_LOCALE, "%.2f", popust) + " % popust"));

        }

        result.add(RowFormatter.hr(chars));
        result.add(rf.Fit2StringsToNCharsSpaceAround("Skupaj artiklov:", Quantity.shown(BigDecimal.valueOf(totalItems))));
        // The closing total comes from the per-order tax totals, not from the grouped price sums
        // shown above it.
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ:", String.format(RowFormatter.PRINT_LOCALE, "%.2f",calcTotal(orders))));
    }

    /**
     * Collects taxable base and VAT per rate across all invoices, then prints one row per rate and
     * a total row. Rows follow HashMap iteration order, not rate order.
     */
    private void ddvRekapitulacija(List<OrderViewModel> orders, ArrayList<String> result, RowFormatter rf) {
        result.add(rf.Fit3StringsToNCharsSpaceAround("Stopnja", "Osnova", "DDV"));
        result.add(RowFormatter.hr(chars));

        // VAT is computed as aggregate, not per item
        Map<Double, double[]> vatByRate = new HashMap<>();

        for (OrderViewModel mdl : orders) {
            try {
                SFurs_TaxesPerSeller tax = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
                for (SFurs_VAT vat : tax.getVat_list()) {
                    double rate = vat.getTaxRate();
                    // A new rate gets a fresh {base, tax} pair, which is why it is put back into
                    // the map. For example, two 22% entries with bases 10 and 20 and taxes 2.20
                    // and 4.40 give the row 22.00%, 30.00, 6.60.
                    double[] sums = vatByRate.getOrDefault(rate, new double[]{0.0, 0.0});
                    sums[0] += vat.getTaxableAmount();
                    sums[1] += vat.getTaxAmount();
                    vatByRate.put(rate, sums);
                }
            } catch (Exception e) {
                // skip
            }
        }

        double totalOsnova = 0.0, totalDdv = 0.0;
        for (Map.Entry<Double, double[]> entry : vatByRate.entrySet()) {
            double rate = entry.getKey();
            double osnova = entry.getValue()[0];
            double ddv = entry.getValue()[1];
            totalOsnova += osnova;
            totalDdv += ddv;
            result.add(rf.Fit3StringsToNCharsSpaceAround(String.format(RowFormatter.PRINT_LOCALE, "%.2f%%", rate), String.format(RowFormatter.PRINT_LOCALE, "%.2f", osnova), String.format(RowFormatter.PRINT_LOCALE, "%.2f", ddv)));
        }

        result.add(RowFormatter.hr(chars));
        result.add(rf.Fit3StringsToNCharsSpaceAround("Skupaj", String.format(RowFormatter.PRINT_LOCALE, "%.2f", totalOsnova), String.format(RowFormatter.PRINT_LOCALE, "%.2f", totalDdv)));
    }

    /**
     * Prints the invoice count and gross amount for each issuing user. Orders with a null or empty
     * username are grouped under "Neznan".
     */
    private void poUporabnikih(List<OrderViewModel> orders, ArrayList<String> result, RowFormatter rf) {
        result.add(rf.Fit3StringsToNCharsSpaceAround("Uporabnik", "Št.rač.", "Znesek"));
        result.add(RowFormatter.hr(chars));

        Map<String, double[]> userMap = new HashMap<>();
        for (OrderViewModel mdl : orders) {
            String user = mdl.getIzstavljalecUsername();
            if (user == null || user.isEmpty())
                user = "Neznan";
            try {
                SFurs_TaxesPerSeller tax = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
                double total = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(tax) + TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(tax);
                double[] sums = userMap.getOrDefault(user, new double[]{0.0, 0.0});
                // The count is kept in the same double array as the amount and printed with %.0f.
                sums[0] += 1; // count
                sums[1] += total; // amount
                userMap.put(user, sums);
            } catch (Exception e) {
                // skip
            }
        }

        // Users appear in HashMap iteration order.
        for (Map.Entry<String, double[]> entry : userMap.entrySet())
            result.add(rf.Fit3StringsToNCharsSpaceAround(entry.getKey(), String.format(RowFormatter.PRINT_LOCALE, "%.0f", entry.getValue()[0]), String.format(RowFormatter.PRINT_LOCALE, "%.2f", entry.getValue()[1])));
    }

    /**
     * Prints a block of number, partner, tax ID, item count and amount for each delivery note,
     * ending with a rule.
     */
    private void poDobavnicah(List<OrderViewModel> dobavnice, ArrayList<String> result, RowFormatter rf) {
        for (OrderViewModel dob : dobavnice) {
            String num = dob.getInvoiceNumber();
            // Try to get from originalPartner or uvodniTekst
            String partner = "";
            String davcnaSt = "";
            // A named original partner takes precedence. The introductory text and the tax number
            // are used only when there is none, so in that case no tax ID line is printed.
            if (dob.getOriginalPartner() != null && dob.getOriginalPartner().getName() != null) {
                partner = dob.getOriginalPartner().getName();
            } else {
                if (dob.getUvodniTekst() != null && !dob.getUvodniTekst().isEmpty())
                    partner = dob.getUvodniTekst();
                if (dob.getTxtDavcnaSt() != null && !dob.getTxtDavcnaSt().isEmpty())
                    davcnaSt = dob.getTxtDavcnaSt();
            }

            // Stays 0 when the tax computation fails, so the note is still listed with amount
            // 0.00.
            double amount = 0;
            try {
                SFurs_TaxesPerSeller tax = new TotalPrice_ByTaxClass_OrderViewModel().Execute(dob);
                amount = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(tax) + TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(tax);
            } catch (Exception e) {
                // skip
            }
            int itemCount = 0;
            if (dob.getOriginalOrderList() != null) {
                for (Row r : dob.getOriginalOrderList()) {
                    // Counts order-list rows except those whose first column is "SEPARATION". Rows
                    // with no columns are not counted.
                    if (r.columns != null && !r.columns.isEmpty() && !r.columns.get(0).getValue().equals("SEPARATION")) itemCount++;
                }
            }

            result.add(rf.Fit2StringsToNCharsSpaceAround("Dobavnica:", num));
            if (!partner.isEmpty()) result.add(rf.Fit2StringsToNCharsSpaceAround("Partner:", partner));
            if (!davcnaSt.isEmpty()) result.add(rf.Fit2StringsToNCharsSpaceAround("ID DDV:", davcnaSt));
            result.add(rf.Fit2StringsToNCharsSpaceAround("Artiklov:", "" + itemCount));
            result.add(rf.Fit2StringsToNCharsSpaceAround("Znesek:", String.format(RowFormatter.PRINT_LOCALE, "%.2f", amount)));
            result.add(RowFormatter.hr(chars));
        }
    }

    /**
     * Groups by payment type and prints the summed price for each type, in the map's iteration
     * order.
     */
    private void poNacinuPlacila(List<OrderViewModel> orders, ArrayList<String> result, RowFormatter rf) {
        result.add(rf.Fit2StringsToNCharsSpaceAround("Način plačila", "Znesek"));
        result.add(RowFormatter.hr(chars));
        
        Map<String, AggregationResult> grouped = GroupingUtils.groupBySingleAttributeAndAggregateMultiple(
                orders,
                InvoiceItem::getPaymentType,
                InvoiceItem::getPrice,
                InvoiceItem::getQuantity
        );

        for (Map.Entry<String, AggregationResult> entry : grouped.entrySet())
            result.add(rf.Fit2StringsToNCharsSpaceAround(entry.getKey(), String.format(RowFormatter.PRINT_LOCALE, "%.2f", entry.getValue().getPriceSum())));
    }
}
