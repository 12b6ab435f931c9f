/*
 * Holds the gateway settings behind EllyConfigModel in five fields with no checks. A value that
 * was set comes back unchanged from its getter, and an unset one reads as null, or 0 for the
 * timeout.
 */
package si.valrinia.POS_local.ellypos;

/**
 * Plain holder; every setter stores the value as given.
 */
public class EllyConfigModelImpl implements EllyConfigModel {

    private String baseUrl;
    private String terminalIdentifier;
    private String ecrIdentifier;
    private String ecrSecret;
    /**
     * The number of seconds the terminal has to accept a payment. No range is enforced here, so 0
     * or a negative value passes through unchanged.
     */
    private int timeoutSeconds;

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String value) {
        baseUrl = value;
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
    public String getEcrIdentifier() {
        return ecrIdentifier;
    }

    @Override
    public void setEcrIdentifier(String value) {
        ecrIdentifier = value;
    }

    @Override
    public String getEcrSecret() {
        return ecrSecret;
    }

    @Override
    public void setEcrSecret(String value) {
        ecrSecret = value;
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
