package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;

/**
 * Body of the void call: the payment being voided and the deadline for the terminal.
 */
public class EllyVoidRequestModel {

    private String ecrTransactionId;

    private Date mustAcceptBy;

    public void setEcrTransactionId(String ecrTransactionId) {
        this.ecrTransactionId = ecrTransactionId;
    }

    public void setMustAcceptBy(Date mustAcceptBy) {
        this.mustAcceptBy = mustAcceptBy;
    }
}
