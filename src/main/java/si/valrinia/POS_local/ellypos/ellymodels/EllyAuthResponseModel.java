package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;

/**
 * Answer to the authenticate call: the token for later calls and when it expires.
 */
public class EllyAuthResponseModel {

    private String jwt;

    private Date expiresOn;

    public String getJwt() {
        return jwt;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }
}
