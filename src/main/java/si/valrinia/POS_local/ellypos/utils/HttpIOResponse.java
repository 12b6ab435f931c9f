/*
 * Records the result of one HTTP call. It holds either a status with its headers and content as
 * text or bytes, or, when the call threw, a flag, the exception and its message. Fields keep their
 * defaults until set, and toString reports whichever outcome the flag selects.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What came back from one request: status, headers and content, or the exception that stopped it.
 */
public class HttpIOResponse {

    private String url;
    private int statusCode;
    private String statusLine;
    private boolean success;
    /**
     * Final and created empty, so getHeaders never returns null, unlike on a request. addHeader
     * replaces any list already stored under the same name.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String contentString;
    private byte[] contentByteArray;
    /**
     * The flag and the exception object are separate fields with overloaded setters.
     * setException(true) sets the flag and setException(e) stores the exception; neither sets the
     * other.
     */
    private boolean exception;
    private Exception exceptionObject;
    private String exceptionMessage;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    /** True for a 2xx status. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void addHeader(String name, List<String> values) {
        headers.put(name, values);
    }

    public String getContentString() {
        return contentString;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    public byte[] getContentByteArray() {
        return contentByteArray;
    }

    public void setContentByteArray(byte[] contentByteArray) {
        this.contentByteArray = contentByteArray;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exceptionObject;
    }

    public void setException(Exception exception) {
        this.exceptionObject = exception;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    @Override
    public String toString() {
        // When the flag is set the status is skipped. Otherwise a status of 404 with the line "Not
        // Found" gives the url followed by "-> 404 Not Found".
        if (exception) return url + " failed: " + exceptionMessage;
        return url + " -> " + statusCode + " " + statusLine;
    }
}
