/*
 * Turns each order's raw rows into InvoiceItem values and totals them per group in a new HashMap.
 * Both methods walk every order and build its items with that order's header row and payment
 * method. For each item they take the price extractor times the quantity extractor as the line
 * value, flip the sign of the quantity for storno orders, and fold the pair into the map entry for
 * the item's key. The multi-attribute variant wraps keys in GroupKey, whose equality depends on
 * its attribute list alone. Map values are mutated in place as items are merged.
 */
package si.valrinia.POS_local.obracun;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import si.valrinia.POS_local.common.OrderViewModel;

class GroupingUtils {

    // General method to group invoice items and aggregate multiple results like cost and quantity
    public static Map<GroupKey, AggregationResult> groupByAttributesAndAggregateMultiple(
            final List<OrderViewModel> list,
            Function<InvoiceItem, GroupKey> keyExtractor,
            ToDoubleFunction<InvoiceItem> priceExtractor,
            ToDoubleFunction<InvoiceItem> quantityExtractor) {

        // Maps each group key to its accumulated totals. As a HashMap, its iteration order is
        // unspecified.
        Map<GroupKey, AggregationResult> groupedItems = new HashMap<>();
        for (OrderViewModel model : list) {
            // Every row of one order is read against that same order's header row, so the column
            // lookups follow that order's own column layout.
            List<InvoiceItem> mapped = model.getOriginalOrderList().stream().map(row -> {
                return InvoiceItem.FromRow(row, model.getOriginalHeaderRow(), model.getPaymentMethod());
            }).collect(Collectors.toList());

            for (InvoiceItem item : mapped) {
                GroupKey key = keyExtractor.apply(item);
                // When a key already exists, HashMap.merge keeps the stored key object. The stored
                // key's originalItem therefore stays the first item seen for that group, and later
                // keys are discarded.
                key.originalItem = item;

                double pricePerUnit = priceExtractor.applyAsDouble(item);
                double quantity = quantityExtractor.applyAsDouble(item);
                // For example, a price of 2.5 and a quantity of 4 give toAdd = 10.0.
                double toAdd = pricePerUnit * quantity;

                // toAdd is computed before this check, so a storno turns the quantity 4 into -4
                // while the price sum still gets +10.0.
                if (model.getIsStornoInvoice()) {
                    quantity = -1*quantity;
                }

                // Use merge method to aggregate both price and quantity
                groupedItems.merge(key, new AggregationResult(toAdd, quantity),
                        (existingValue, newValue) -> {
                            // Merge logic for price and quantity
                            existingValue.setPriceSum(existingValue.getPriceSum() + newValue.getPriceSum());
                            existingValue.setQuantitySum(existingValue.getQuantitySum() + newValue.getQuantitySum());
                            // Returning the existing object keeps it in the map, and the freshly
                            // built newValue is dropped.
                            return existingValue;
                        });
            }
        }

        return groupedItems;
    }

    // GroupKey class to use any number of attributes for grouping
    public static class GroupKey {
        /**
         * Set by the grouping loop to the item that produced this key. It takes no part in equals
         * or hashCode.
         */
        public Object originalItem;
        public final List<Object> attributes;

        @SafeVarargs
        public GroupKey(Object... attributes) {
            // Arrays.asList wraps the varargs array as a fixed-size list, so two keys built from
            // the same values in the same order compare element by element.
            this.attributes = Arrays.asList(attributes);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GroupKey groupKey = (GroupKey) o;
            // Only the attributes are compared, so keys from different items that share attribute
            // values collapse into one group. The getClass check makes a subclass instance never
            // equal.
            return Objects.equals(attributes, groupKey.attributes);
        }

        @Override
        public int hashCode() {
            // Uses the same attribute list as equals, which keeps hashing consistent with
            // equality.
            return Objects.hash(attributes);
        }

    }

    // General method to group invoice items by a single attribute and aggregate multiple results (cost and quantity)
    public static <T> Map<T, AggregationResult> groupBySingleAttributeAndAggregateMultiple(
            final List<OrderViewModel> list,
            Function<InvoiceItem, T> groupByAttributeExtractor,
            ToDoubleFunction<InvoiceItem> priceExtractor,
            ToDoubleFunction<InvoiceItem> quantityExtractor) {

        // The extractor's value is used directly as the map key, so T needs equals and hashCode
        // that match the grouping wanted.
        Map<T, AggregationResult> groupedItems = new HashMap<>();
        for (OrderViewModel model : list) {
            List<InvoiceItem> mapped = model.getOriginalOrderList().stream().map(row -> {
                return InvoiceItem.FromRow(row, model.getOriginalHeaderRow(), model.getPaymentMethod());
            }).collect(Collectors.toList());

            for (InvoiceItem item : mapped) {
                // No wrapper key is made here, so no originating item is recorded for the group.
                T key = groupByAttributeExtractor.apply(item);

                double pricePerUnit = priceExtractor.applyAsDouble(item);
                double quantity = quantityExtractor.applyAsDouble(item);
                double toAdd = pricePerUnit * quantity;

                // The same storno rule applies: only the quantity sum gets the negative sign.
                if (model.getIsStornoInvoice()) {
                    quantity = -1*quantity;
                }

                // Use merge method to aggregate both price and quantity
                groupedItems.merge(key, new AggregationResult(toAdd, quantity),
                        (existingValue, newValue) -> {
                            // Merge logic for both price and quantity
                            existingValue.setPriceSum(existingValue.getPriceSum() + newValue.getPriceSum());
                            existingValue.setQuantitySum(existingValue.getQuantitySum() + newValue.getQuantitySum());
                            // Returning the existing object keeps the first AggregationResult in
                            // the map as the accumulator.
                            return existingValue;
                        });
            }
        }

        return groupedItems;
    }
}
