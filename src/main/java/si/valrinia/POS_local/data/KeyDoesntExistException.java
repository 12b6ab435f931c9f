package si.valrinia.POS_local.data;

/**
 * The storage has no such account key, or no such file under it.
 */
public class KeyDoesntExistException extends Exception {

    public KeyDoesntExistException(String message) {
        super(message);
    }
}
