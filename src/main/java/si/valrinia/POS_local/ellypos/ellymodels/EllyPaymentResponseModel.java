/*
 * Has only getters because the fields are filled by deserialization. Any field the JSON lacks
 * stays null, and renaming a field breaks its mapping to the JSON name.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;

/**
 * A payment as the gateway reports it, the answer to start, status, cancel and void. Gson fills
 * the fields from the JSON names.
 */
public class EllyPaymentResponseModel {

    private String ecrTransactionId;

    private String terminalId;

    private String referenceNo;

    private String transactionId;

    private String currency;

    private String status;

    private String failureReason;

    /**
     * The only Date field, so reading it depends on the date format the deserializer accepts.
     */
    private Date mustAcceptBy;

    private String paymentProvider;

    private String cardBrand;

    /**
     * A nested slip object; it is null when the response carries no slip.
     */
    private EllySlipDataModel slip;

    public String getEcrTransactionId() {
        return ecrTransactionId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public Date getMustAcceptBy() {
        return mustAcceptBy;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public EllySlipDataModel getSlip() {
        return slip;
    }
}
