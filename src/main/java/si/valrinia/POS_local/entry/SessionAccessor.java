package si.valrinia.POS_local.entry;

import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;

/**
 * Opens the operator session of the entry screen.
 *
 * <p>The accessor is delivered through
 * {@link IDataAccessorCaller#onDataAccessorInstantiationCompleted}, parked in a
 * field and then set as the {@link DataAccessorSingleton} instance.
 */
public final class SessionAccessor implements IDataAccessorCaller {
    private IDataAccessor accessor;

    /**
     * Instances exist only inside open().
     */
    private SessionAccessor() {
    }

    /**
     * Creates the data accessor for the given credential and sets it up as the
     * application-wide singleton.
     *
     * @param dataAccessCredential the credential handed to {@code BiroboxDataAccessor}
     */
    public static IDataAccessor open(String dataAccessCredential) {
        SessionAccessor caller = new SessionAccessor();
        new BiroboxDataAccessor(dataAccessCredential, caller);
        // caller.accessor is set only if BiroboxDataAccessor calls
        // onDataAccessorInstantiationCompleted before its constructor returns. Otherwise null is
        // stored as the singleton and returned.
        DataAccessorSingleton.setInstance(caller.accessor);
        return caller.accessor;
    }

    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor sender) {
        this.accessor = sender;
    }
}
