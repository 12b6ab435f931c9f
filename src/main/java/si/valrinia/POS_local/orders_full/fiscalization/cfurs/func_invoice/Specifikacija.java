package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

/**
 * One order line for the tax breakdown: gross amount, tax classification and VAT rate.
 */
public class Specifikacija {
    private final double znesek;
    private final int razvrstitev;
    private final double davek;

    public Specifikacija(double znesek, int razvrstitev, double davek) {
        this.znesek = znesek;
        this.razvrstitev = razvrstitev;
        this.davek = davek;
    }

    public double getZnesek() {
        return znesek;
    }

    public int getRazvrstitev() {
        return razvrstitev;
    }

    public double getDavek() {
        return davek;
    }
}
