package si.valrinia.POS_local.data;

/**
 * Told when a data accessor is ready for use.
 */
public interface IDataAccessorCaller {

    void onDataAccessorInstantiationCompleted(IDataAccessor accessor);
}
