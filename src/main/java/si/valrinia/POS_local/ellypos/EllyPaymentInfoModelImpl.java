/*
 * Carries the fields of a new payment request for EllyPaymentInfoModel. Each setter stores its
 * value unchecked and each getter returns it, with null or 0 until set.
 */
package si.valrinia.POS_local.ellypos;

/**
 * Plain holder; every setter stores the value as given.
 */
public class EllyPaymentInfoModelImpl implements EllyPaymentInfoModel {

    private String paymentIdentifier;
    private String terminalIdentifier;
    private String referenceNumber;
    private String currencyCode;
    /**
     * Kept as text, so the dot-decimal form "12.50" is neither checked nor normalised here;
     * "12,50" would be stored as it is.
     */
    private String amount;
    /**
     * A per-payment timeout in seconds, separate from the one in EllyConfigModel; it is 0 until
     * set.
     */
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
    public String getTerminalIdentifier() {
        return terminalIdentifier;
    }

    @Override
    public void setTerminalIdentifier(String value) {
        terminalIdentifier = value;
    }

    @Override
    public String getReferenceNumber() {
        return referenceNumber;
    }

    @Override
    public void setReferenceNumber(String value) {
        referenceNumber = value;
    }

    @Override
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public void setCurrencyCode(String value) {
        currencyCode = value;
    }

    @Override
    public String getAmount() {
        return amount;
    }

    @Override
    public void setAmount(String value) {
        amount = value;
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
