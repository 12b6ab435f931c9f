package si.valrinia.POS_local.payment_methods;

/**
 * A payment method the user added (beside cash, card and dobavnica). valriniaCode is "G" (cash-like)
 * or "K" (card-like) in the export to Valrinia.
 */
public class PaymentMethod {

    public final long id;
    public final String name;
    public final String valriniaCode;
    public final boolean enabled;

    public PaymentMethod(long id, String name, String valriniaCode, boolean enabled) {
        this.id = id;
        this.name = name;
        this.valriniaCode = valriniaCode;
        this.enabled = enabled;
    }
}
