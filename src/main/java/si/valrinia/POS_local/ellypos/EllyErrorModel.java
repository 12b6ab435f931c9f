package si.valrinia.POS_local.ellypos;

/**
 * The last failed call: HTTP status (0 for a transport failure or no response), its description, and the
 * body the server sent with it.
 */
public interface EllyErrorModel {

    int getErrorCode();

    void setErrorCode(int value);

    String getErrorDescription();

    void setErrorDescription(String value);

    boolean getIsError();

    void setIsError(boolean value);

    String getErrorHttpContent();

    void setErrorHttpContent(String value);
}
