/*
 * Accumulates the gross total for one VAT rate and classification pair. The rate and
 * classification are fixed at construction, while the sum can be changed through its setter.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

/**
 * Sum of the gross amounts of all lines with one VAT rate and classification.
 */
public class GroupedData {
    /**
     * The only mutable field; as a double, a running sum can pick up binary rounding error.
     */
    private double sumOfZnesek;
    private final double davek;
    private final int razvrstitev;

    public GroupedData(double sumOfZnesek, double davek, int razvrstitev) {
        this.sumOfZnesek = sumOfZnesek;
        this.davek = davek;
        this.razvrstitev = razvrstitev;
    }

    public double getSumOfZnesek() {
        return sumOfZnesek;
    }

    public void setSumOfZnesek(double sumOfZnesek) {
        this.sumOfZnesek = sumOfZnesek;
    }

    public double getDavek() {
        return davek;
    }

    public int getRazvrstitev() {
        return razvrstitev;
    }
}
