package si.valrinia.POS_local.ellypos;

/**
 * A void: its own identifier goes in the URL, the original payment's identifier in the body.
 */
public interface EllyPaymentVoidModel {

    String getPaymentIdentifier();

    void setPaymentIdentifier(String value);

    String getPaymentIdentifierOriginal();

    void setPaymentIdentifierOriginal(String value);

    int getTimeoutSeconds();

    void setTimeoutSeconds(int value);
}
