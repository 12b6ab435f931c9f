package si.valrinia.POS_local.ellypos.utils;

/**
 * A response together with its content read as an object; null when the content was empty, not
 * JSON, or the status was not 2xx.
 */
public class HttpIOResponseEntity<T> extends HttpIOResponse {

    private T contentEntity;

    public T getContentEntity() {
        return contentEntity;
    }

    public void setContentEntity(T contentEntity) {
        this.contentEntity = contentEntity;
    }
}
