/*
 * Holds a pair of running totals, a money sum and a quantity sum, that grouping code builds up for
 * one key.
 */
package si.valrinia.POS_local.obracun;

// Class to hold multiple aggregation results
class AggregationResult {
    private double priceSum;
    private double quantitySum;

    // Constructor
    public AggregationResult(double priceSum, double quantitySum) {
        this.priceSum = priceSum;
        this.quantitySum = quantitySum;
    }

    // Getters and setters
    public double getPriceSum() {
        return priceSum;
    }

    public void setPriceSum(double priceSum) {
        this.priceSum = priceSum;
    }

    public double getQuantitySum() {
        return quantitySum;
    }

    public void setQuantitySum(double quantitySum) {
        this.quantitySum = quantitySum;
    }

    /**
     * Adds both of the other result's sums into this one in place and leaves the other unchanged.
     * A negative quantity in the other result lowers the quantity total.
     */
    public void merge(AggregationResult other) {
        this.priceSum += other.priceSum;
        this.quantitySum += other.quantitySum;
    }
}
