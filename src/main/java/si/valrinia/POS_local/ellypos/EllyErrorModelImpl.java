/*
 * Keeps a failed call's details for EllyErrorModel in four independent fields. Nothing ties
 * isError to errorCode, so a caller must set each one, and a fresh instance reads as no error.
 */
package si.valrinia.POS_local.ellypos;

/**
 * Plain holder; every setter stores the value as given.
 */
public class EllyErrorModelImpl implements EllyErrorModel {

    /**
     * 0 also stands for a transport failure or no response, so a code of 0 alone doesn't mean
     * success.
     */
    private int errorCode;
    private String errorDescription;
    private boolean isError;
    private String errorHttpContent;

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(int value) {
        errorCode = value;
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public void setErrorDescription(String value) {
        errorDescription = value;
    }

    @Override
    public boolean getIsError() {
        return isError;
    }

    @Override
    public void setIsError(boolean value) {
        isError = value;
    }

    @Override
    public String getErrorHttpContent() {
        return errorHttpContent;
    }

    @Override
    public void setErrorHttpContent(String value) {
        errorHttpContent = value;
    }
}
