/*
 * Connects to the data source for a reimport and then provisions the data store. onReimportData
 * hands a callable to the beforeAttemptingReimport consumer, which decides when it runs. The
 * callable saves the credential and calls connectToDatasource, which builds a BiroboxDataAccessor
 * on a worker thread with this object as its caller. When the accessor reports completion, the
 * setup builder receives it, then builds and provisions on another thread.
 */
package si.valrinia.POS_local.entry;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;

class EntryActivity_DataAccessorAccessManager implements IDataAccessorCaller {

    String dataAccessCredential;
    EntryActivity activity;
    Consumer<Callable<Integer>> beforeAttemptingReimport;

    DataStoreSetupBuilder setupBuilder;

    public EntryActivity_DataAccessorAccessManager(EntryActivity activity, Consumer<Callable<Integer>> beforeAttemptingConnection, DataStoreSetupBuilder setupBuilder)
    {
        this.activity = activity;
        this.beforeAttemptingReimport = beforeAttemptingConnection;
        this.setupBuilder = setupBuilder;
    }

    public void onReimportData(String dataAccessCredential)
    {
        beforeAttemptingReimport.accept(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                EntryActivity_DataAccessorAccessManager.this.dataAccessCredential = dataAccessCredential;
                EntryActivity_DataAccessorAccessManager.this.connectToDatasource(dataAccessCredential);

                // The return value is fixed at -1 and carries no outcome, because the connection
                // runs asynchronously.
                return -1;
            }
        });
    }

    public boolean connectToDatasource(String dataAccessCredential)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    new BiroboxDataAccessor(dataAccessCredential, EntryActivity_DataAccessorAccessManager.this);
                }
                catch(Exception ex)
                {
                    // A failed connection closes the progress and shows the exception message
                    // appended to the fixed text.
                    ApplicationStatusDisplayer.progressClose();

                    ApplicationStatusDisplayer.displayError(activity,"Problem pri uvažanju. Ali ste povezani na internet?"+ex.getMessage());
                }
            }
        }).start();

        // Returns true as soon as the thread starts, before the connection succeeds or fails.
        return true;
    }

    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor accessor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The accessor must be set before build, so the built setup provisions against
                // this source.
                setupBuilder.setDataAccessor(accessor);

                setupBuilder.build().provision();
            }
        }).start();
    }
}
