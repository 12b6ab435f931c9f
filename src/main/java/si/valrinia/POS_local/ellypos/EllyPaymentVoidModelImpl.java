/*
 * Stores a void request's two identifiers and its timeout for EllyPaymentVoidModel as given, with
 * null or 0 until set.
 */
package si.valrinia.POS_local.ellypos;

/**
 * Plain holder; every setter stores the value as given.
 */
public class EllyPaymentVoidModelImpl implements EllyPaymentVoidModel {

    /**
     * The void's own identifier, which goes into the URL; the original payment's identifier in the
     * next field goes into the body.
     */
    private String paymentIdentifier;
    private String paymentIdentifierOriginal;
    private int timeoutSeconds;

    @Override
    public String getPaymentIdentifier() {
        return paymentIdentifier;
    }

    @Override
    public void setPaymentIdentifier(String value) {
        paymentIdentifier = value;
    }

    @Override
    public String getPaymentIdentifierOriginal() {
        return paymentIdentifierOriginal;
    }

    @Override
    public void setPaymentIdentifierOriginal(String value) {
        paymentIdentifierOriginal = value;
    }

    @Override
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Override
    public void setTimeoutSeconds(int value) {
        timeoutSeconds = value;
    }
}
