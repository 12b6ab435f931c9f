package si.valrinia.POS_local.ellypos.utils;

/**
 * Settings of an HttpIOClient: the base URL every request path is joined to, and one timeout in
 * seconds for connect, read and write. Proxy, cookies and default credentials are off.
 */
public class HttpIOClientOptions {

    private String baseUrl;
    private long timeout;
    private boolean useProxyServer;
    private boolean useCookies;
    private boolean useDefaultCredentials;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isUseProxyServer() {
        return useProxyServer;
    }

    public boolean isUseCookies() {
        return useCookies;
    }

    public boolean isUseDefaultCredentials() {
        return useDefaultCredentials;
    }
}
