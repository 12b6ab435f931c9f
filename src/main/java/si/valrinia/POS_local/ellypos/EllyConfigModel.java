package si.valrinia.POS_local.ellypos;

/**
 * How to reach the gateway and who this register is: base URL, terminal, ECR identifier and secret, and the
 * seconds the terminal has to accept a payment.
 */
public interface EllyConfigModel {

    String getBaseUrl();

    void setBaseUrl(String value);

    String getTerminalIdentifier();

    void setTerminalIdentifier(String value);

    String getEcrIdentifier();

    void setEcrIdentifier(String value);

    String getEcrSecret();

    void setEcrSecret(String value);

    int getTimeoutSeconds();

    void setTimeoutSeconds(int value);
}
