package si.valrinia.POS_local.ellypos.ellymodels;

/**
 * Body of the authenticate call: the register's secret.
 */
public class EllyAuthRequestModel {

    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
