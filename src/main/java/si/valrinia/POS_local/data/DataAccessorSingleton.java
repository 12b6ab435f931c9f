/*
 * Holds one shared IDataAccessor that any code can set and read through static calls.
 */
package si.valrinia.POS_local.data;

public class DataAccessorSingleton {

    private static IDataAccessor instance = null;

    public static void setInstance(IDataAccessor instance) {
        DataAccessorSingleton.instance = instance;
    }

    /**
     * Null until setInstance is first called; each later call replaces the previous accessor.
     */
    public static IDataAccessor getInstance() {
        return instance;
    }
}
