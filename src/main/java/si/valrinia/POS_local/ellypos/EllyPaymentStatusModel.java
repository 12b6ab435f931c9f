/*
 * Describes a payment as the gateway reports it, with every value held as a String, the amount and
 * the deadline included. Each property is a getter and setter pair, so callers convert numbers and
 * times themselves.
 */
package si.valrinia.POS_local.ellypos;

/**
 * One payment's state as the gateway reports it, all as text.
 */
public interface EllyPaymentStatusModel {

    String getPaymentIdentifier();

    void setPaymentIdentifier(String value);

    String getTerminalIdentifier();

    void setTerminalIdentifier(String value);

    String getReferenceNumber();

    void setReferenceNumber(String value);

    String getTransactionIdentifier();

    void setTransactionIdentifier(String value);

    String getCurrencyCode();

    void setCurrencyCode(String value);

    String getAmount();

    void setAmount(String value);

    String getStatus();

    void setStatus(String value);

    String getFailureReason();

    void setFailureReason(String value);

    /**
     * Text here, unlike the Date in the gateway's response model, so its format depends on
     * whatever fills it.
     */
    String getMustAcceptBy();

    void setMustAcceptBy(String value);

    String getPaymentProvider();

    void setPaymentProvider(String value);

    String getCardBrand();

    void setCardBrand(String value);

    /**
     * Original and copy slips each come in three forms: narrow text, wide text and JSON.
     */
    String getSlipOriginalTextNarrow();

    void setSlipOriginalTextNarrow(String value);

    String getSlipOriginalTextWide();

    void setSlipOriginalTextWide(String value);

    String getSlipOriginalJson();

    void setSlipOriginalJson(String value);

    String getSlipCopyTextNarrow();

    void setSlipCopyTextNarrow(String value);

    String getSlipCopyTextWide();

    void setSlipCopyTextWide(String value);

    String getSlipCopyJson();

    void setSlipCopyJson(String value);
}
