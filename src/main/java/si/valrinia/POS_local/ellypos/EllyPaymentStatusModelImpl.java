/*
 * Holds the state of one Elly payment as plain strings: identifiers, currency, amount, status,
 * failure reason, acceptance deadline, provider, card brand and receipt slip text for the original
 * and the copy. Each accessor reads or writes one field with no checks or conversion, so any
 * value, null included, is stored exactly as given. EllyService.setPaymentStatusFromResponse
 * builds instances from gateway responses, replacing absent optional values with empty strings and
 * formatting the deadline as text.
 */
package si.valrinia.POS_local.ellypos;

public class EllyPaymentStatusModelImpl implements EllyPaymentStatusModel {

    private String paymentIdentifier; /*ecrTransactionId*/
    private String terminalIdentifier; /*terminalId*/
    private String referenceNumber; /*reference No*/
    private String transactionIdentifier; /*transactionId*/
    private String currencyCode; /*currency*/
    private String amount;
    private String status;
    /**
     * When filled by EllyService this is "" rather than null if the gateway sent no reason, so an
     * empty check is enough there.
     */
    private String failureReason;
    /**
     * Filled by EllyService as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone, or "" when
     * the response has no deadline; it is text, not a date, so compare it only after parsing.
     */
    private String mustAcceptBy;
    private String paymentProvider;
    private String cardBrand;

    //slip original
    private String slipOriginalTextNarrow;
    /**
     * Narrow and wide are two text layouts of the same receipt. EllyService sets them only when
     * the response carries a slip with an original part, so otherwise they stay null rather than
     * "".
     */
    private String slipOriginalTextWide;
    private String slipOriginalJson;

    //slip copy
    private String slipCopyTextNarrow;
    /**
     * Set under the same rule as the original slip text, but only when the slip has a copy part; a
     * payment may have one part without the other.
     */
    private String slipCopyTextWide;
    private String slipCopyJson;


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
    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    @Override
    public void setTransactionIdentifier(String value) {
        transactionIdentifier = value;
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
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String value) {
        status = value;
    }

    @Override
    public String getFailureReason() {
        return failureReason;
    }

    @Override
    public void setFailureReason(String value) {
        failureReason = value;
    }

    @Override
    public String getMustAcceptBy() {
        return mustAcceptBy;
    }

    @Override
    public void setMustAcceptBy(String value) {
        mustAcceptBy = value;
    }

    @Override
    public String getPaymentProvider() {
        return paymentProvider;
    }

    @Override
    public void setPaymentProvider(String value) {
        paymentProvider = value;
    }

    @Override
    public String getCardBrand() {
        return cardBrand;
    }

    @Override
    public void setCardBrand(String value) {
        cardBrand = value;
    }

    @Override
    public String getSlipOriginalTextNarrow() {
        return slipOriginalTextNarrow;
    }

    @Override
    public void setSlipOriginalTextNarrow(String value) {
        slipOriginalTextNarrow = value;
    }

    @Override
    public String getSlipOriginalTextWide() {
        return slipOriginalTextWide;
    }

    @Override
    public void setSlipOriginalTextWide(String value) {
        slipOriginalTextWide = value;
    }

    @Override
    public String getSlipOriginalJson() {
        return slipOriginalJson;
    }

    @Override
    public void setSlipOriginalJson(String value) {
        slipOriginalJson = value;
    }

    @Override
    public String getSlipCopyTextNarrow() {
        return slipCopyTextNarrow;
    }

    @Override
    public void setSlipCopyTextNarrow(String value) {
        slipCopyTextNarrow = value;
    }

    @Override
    public String getSlipCopyTextWide() {
        return slipCopyTextWide;
    }

    @Override
    public void setSlipCopyTextWide(String value) {
        slipCopyTextWide = value;
    }

    @Override
    public String getSlipCopyJson() {
        return slipCopyJson;
    }

    @Override
    public void setSlipCopyJson(String value) {
        slipCopyJson = value;
    }


    /**
     * Builds one "Name: value" line per field, each ending in "\n", in field order, without the
     * two JSON slip strings. A null field prints as the word null, so an unset amount shows as
     * "Amount: null".
     */
    @Override
    public String toString() {
        // Fifteen += steps each build a new String; fine for logging, but a StringBuilder would be
        // needed if fields are added in bulk.
        String statusData = "";

        statusData += "PaymentIdentifier: " + this.getPaymentIdentifier() + "\n";
        statusData += "TerminalIdentifier: " + this.getTerminalIdentifier() + "\n";
        statusData += "ReferenceNumber: " + this.getReferenceNumber() + "\n";
        statusData += "TransactionIdentifier: " + this.getTransactionIdentifier() + "\n";
        statusData += "CurrencyCode: " + this.getCurrencyCode() + "\n";
        statusData += "Amount: " + this.getAmount() + "\n";
        statusData += "Status: " + this.getStatus() + "\n";
        statusData += "FailureReason: " + this.getFailureReason() + "\n";
        statusData += "MustAcceptBy: " + this.getMustAcceptBy() + "\n";
        statusData += "PaymentProvider: " + this.getPaymentProvider() + "\n";
        statusData += "CardBrand: " + this.getCardBrand() + "\n";
        statusData += "SlipOriginalTextNarrow: " + this.getSlipOriginalTextNarrow() + "\n";
        statusData += "SlipOriginalTextWide: " + this.getSlipOriginalTextWide() + "\n";
        statusData += "SlipCopyTextNarrow: " + this.getSlipCopyTextNarrow() + "\n";
        statusData += "SlipCopyTextWide: " + this.getSlipCopyTextWide() + "\n";

        return statusData;
    }

}
