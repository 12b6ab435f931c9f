/*
 * Collects what one HTTP call needs before it is sent: the path, an optional JSON body, flags for
 * how to read the answer, an authorization scheme and token, and extra headers. Every field can be
 * set, and headers keep their insertion order and allow repeated names.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request: path, JSON body, how the answer is read, the authorization and extra headers.
 */
public class HttpIORequest {

    private String url;
    private String body;
    /**
     * The three read flags are independent booleans; nothing here stops more than one being set.
     */
    private boolean readAsString;
    private boolean readAsByteArray;
    private boolean jsonDeserialize;
    private String authScheme;
    private String authToken;
    private Map<String, List<String>> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isReadAsString() {
        return readAsString;
    }

    public void setReadAsString(boolean readAsString) {
        this.readAsString = readAsString;
    }

    public boolean isReadAsByteArray() {
        return readAsByteArray;
    }

    public void setReadAsByteArray(boolean readAsByteArray) {
        this.readAsByteArray = readAsByteArray;
    }

    public boolean isJsonDeserialize() {
        return jsonDeserialize;
    }

    public void setJsonDeserialize(boolean jsonDeserialize) {
        this.jsonDeserialize = jsonDeserialize;
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /** Null until the first header is added. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /** Adds a value; a name may be added more than once. */
    public void addHeader(String name, String value) {
        // Created lazily, which is why getHeaders can return null. A LinkedHashMap keeps header
        // names in the order they were first added.
        if (headers == null) headers = new LinkedHashMap<>();
        // A repeated name appends to its list. For example, adding "Accept" twice gives one key
        // with two values.
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
