/*
 * Holds the parts of an authorization token as plain settable fields.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.Date;

/**
 * An authorization token and its scheme, sent as "Authorization: scheme token".
 */
public class HttpIOToken {

    private String scheme;
    private String token;
    /**
     * Only stored; no method here compares it with the current time, so checking expiry is left to
     * the caller.
     */
    private Date expiresDate;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(Date expiresDate) {
        this.expiresDate = expiresDate;
    }
}
