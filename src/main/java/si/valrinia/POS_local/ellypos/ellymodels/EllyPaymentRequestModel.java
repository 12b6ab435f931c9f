/*
 * Plain data holder for a payment request, carrying identifiers, terminal, currency, amount,
 * gratuity, provider, slip format, an acceptance deadline, operator, line items and a callback. It
 * is filled either through the no-argument constructor and setters, or all at once through the
 * full constructor, which routes every value through the matching setter. No field is validated or
 * converted, so whatever the caller supplies, including null, is stored as given.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;
import java.util.List;

public class EllyPaymentRequestModel {

    private String ecrTransactionId;

    private String referenceNo;

    private String terminalId;

    private String currency;

    /**
     * Amount is kept as text, not a number, so formatting such as "0.10" is passed through
     * untouched and no rounding or parsing happens here.
     */
    private String amount;

    /**
     * Gratuity is also text and is held apart from amount; nothing here adds the two together.
     */
    private String gratuity;

    private String paymentProvider;

    /**
     * Only the no-argument constructor gives this a default; after the full constructor it holds
     * exactly the argument passed, which may be null.
     */
    private EllySlipFormatEnum slipFormat;

    private Date mustAcceptBy;

    private String operatorId;

    private List<EllyItemModel> items;

    private EllyCallbackModel callback;

    /**
     * All fields except slipFormat stay null, while slipFormat starts as TEXT, so a request built
     * this way and never given a format still carries TEXT.
     */
    public EllyPaymentRequestModel() {
        slipFormat = EllySlipFormatEnum.TEXT;
    }

    /**
     * Every argument goes through its setter, so passing null for slipFormat leaves it null
     * instead of falling back to the TEXT default that the no-argument constructor sets.
     */
    public EllyPaymentRequestModel(
            String ecrTransactionId,
            String referenceNo,
            String terminalId,
            String currency,
            String amount,
            String gratuity,
            String paymentProvider,
            EllySlipFormatEnum slipFormat,
            Date mustAcceptBy,
            String operatorId,
            List<EllyItemModel> items,
            EllyCallbackModel callback) {

        this.setEcrTransactionId(ecrTransactionId);
        this.setReferenceNo(referenceNo);
        this.setTerminalId(terminalId);
        this.setCurrency(currency);
        this.setAmount(amount);
        this.setGratuity(gratuity);
        this.setPaymentProvider(paymentProvider);
        this.setSlipFormat(slipFormat);
        this.setMustAcceptBy(mustAcceptBy);
        this.setOperatorId(operatorId);
        this.setItems(items);
        this.setCallback(callback);
    }

    public String getEcrTransactionId() {
        return ecrTransactionId;
    }

    public void setEcrTransactionId(String ecrTransactionId) {
        this.ecrTransactionId = ecrTransactionId;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGratuity() {
        return gratuity;
    }

    public void setGratuity(String gratuity) {
        this.gratuity = gratuity;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public EllySlipFormatEnum getSlipFormat() {
        return slipFormat;
    }

    public void setSlipFormat(EllySlipFormatEnum slipFormat) {
        this.slipFormat = slipFormat;
    }

    public Date getMustAcceptBy() {
        return mustAcceptBy;
    }

    public void setMustAcceptBy(Date mustAcceptBy) {
        this.mustAcceptBy = mustAcceptBy;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * Returns the stored list reference itself, so changes made by the caller to that list show up
     * in this request.
     */
    public List<EllyItemModel> getItems() {
        return items;
    }

    /**
     * Stores the given list reference without copying it; null is accepted.
     */
    public void setItems(List<EllyItemModel> items) {
        this.items = items;
    }

    public EllyCallbackModel getCallback() {
        return callback;
    }

    public void setCallback(EllyCallbackModel callback) {
        this.callback = callback;
    }
}
