package si.valrinia.POS_local.ellypos;

/**
 * What a new payment asks for. The amount is a decimal string with a dot, for example "12.50".
 */
public interface EllyPaymentInfoModel {

    String getPaymentIdentifier();

    void setPaymentIdentifier(String value);

    String getTerminalIdentifier();

    void setTerminalIdentifier(String value);

    String getReferenceNumber();

    void setReferenceNumber(String value);

    String getCurrencyCode();

    void setCurrencyCode(String value);

    String getAmount();

    void setAmount(String value);

    int getTimeoutSeconds();

    void setTimeoutSeconds(int value);
}
