/*
 * Makes sure a shared data accessor exists before the next operation runs. Execute stores its
 * arguments and starts a background thread. If the singleton is empty, that thread creates a
 * BiroboxDataAccessor with this guard as its caller, and onDataAccessorInstantiationCompleted
 * stores the new accessor and continues the chain. Otherwise the thread continues at once. Either
 * way, the next operation is posted to the UI thread.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;

public class DataAccessorInstantiatedGuard extends FinishingOperationBase implements IFinishingOperation, IDataAccessorCaller {

    public DataAccessorInstantiatedGuard(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }
    /**
     * Kept in fields so the background thread and the completion callback can pass them on. A
     * second Execute before the first one finishes overwrites them.
     */
    HashMap<String,String> comment;
    OrderViewModel ovm;

    @Override
    public void Execute(HashMap<String, String> comment, OrderViewModel mdl) throws Exception {
        this.ovm = mdl;
        this.comment = comment;

        continueWithAccessor();
    }

    private void continueWithAccessor() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // In the creation case nothing here calls the next operation; the chain
                    // continues only from onDataAccessorInstantiationCompleted.
                    if (DataAccessorSingleton.getInstance() == null)
                        new BiroboxDataAccessor(GPersistentApiKey.Get(), DataAccessorInstantiatedGuard.this);
                    else
                        runNextOnUiThread(comment, ovm);
                }catch (Exception ex) {
                    // A failure in the key lookup or the accessor construction only shows an
                    // error, and the next operation is not run.
                    ApplicationStatusDisplayer.displayError(activity, "Izvoz neuspesen!" + ex.getMessage());
                }
            }
        });
        thread.start();
    }

    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor accessor) {
        DataAccessorSingleton.setInstance(accessor);

        runNextOnUiThread(comment,ovm);
    }

    private void runNextOnUiThread(HashMap<String, String> comment, OrderViewModel mdl) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // next is called without a null check, so this guard needs a non-null next
                    // operation.
                    DataAccessorInstantiatedGuard.this.next.Execute(comment, mdl);
                } catch (Exception e) {
                    ApplicationStatusDisplayer.displayError(activity, "Izvoz neuspesen!" + e.getMessage());
                }
            }
        });
    }
}
