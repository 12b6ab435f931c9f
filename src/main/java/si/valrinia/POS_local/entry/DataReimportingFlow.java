/*
 * Collects the before-reimport listener and a DataStoreSetupBuilder through chained setters, then
 * build() checks both and creates an EntryActivity_DataAccessorAccessManager from the activity,
 * the listener and the builder. The setters can be called in either order.
 */
package si.valrinia.POS_local.entry;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Builds an EntryActivity_DataAccessorAccessManager; the before-reimport
 * listener and the data store setup must both be set first.
 */
public class DataReimportingFlow {

    /**
     * A separate flag is used instead of a null check, so passing a null listener still counts as
     * set.
     */
    boolean beforeAttemptingReimportSet = false;
    Consumer<Callable<Integer>> beforeAttemptingReimport;
    EntryActivity activity;
    DataStoreSetupBuilder builder;
    FetchAndStoreSifrant fetchAndStoreSifrant;
    OrderListActivityTransition transition;

    public DataReimportingFlow(EntryActivity activity, FetchAndStoreSifrant fetchAndStoreSifrant, OrderListActivityTransition transition) {
        this.activity = activity;
        this.fetchAndStoreSifrant = fetchAndStoreSifrant;
        this.transition = transition;
    }

    public DataReimportingFlow set_BeforeReimporting_Listener(Consumer<Callable<Integer>> beforeAttemptingReimportListener) {
        beforeAttemptingReimport = beforeAttemptingReimportListener;
        beforeAttemptingReimportSet = true;
        return this;
    }

    public DataReimportingFlow set_DataStoreSetup (DataStoreSetupBuilder builder) {
        this.builder = builder;
        return this;
    }

    /**
     * Throws when the listener setter was never called or the setup builder is null; otherwise it
     * returns a new manager on each call.
     */
    public EntryActivity_DataAccessorAccessManager build() throws RuntimeException {
        if (!beforeAttemptingReimportSet) {
            throw new RuntimeException("Unable to construct object because not all parameters are given");
        }
        if (builder == null) {
            throw new RuntimeException("Unable to construct object because EntryActivity_DataAccessorAccessManagerBuilder has not been set!");
        }
        return new EntryActivity_DataAccessorAccessManager(this.activity, this.beforeAttemptingReimport, builder);
    }
}
