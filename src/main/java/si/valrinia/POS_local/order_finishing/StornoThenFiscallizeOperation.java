/*
 * Cancels an existing document (storno) by running a fiscal flow, and then passes the original
 * model to the next operation. The constructor flag chooses between the delivery-note branch and
 * the invoice branch. Each branch builds a WithStorno element whose consumer numbers the storno
 * model from the matching counter, saves it, advances the counter and keeps the model in
 * stornoOrderViewModel. The flow is started with the original model under the "model" key.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class StornoThenFiscallizeOperation
                extends FinishingOperationBase implements IFinishingOperation {
    boolean isDobavnica;
    /**
     * Set only by the storno consumers, so getStornoedModel returns null until a storno model has
     * been saved.
     */
    OrderViewModel stornoOrderViewModel;
    public StornoThenFiscallizeOperation(Activity activity,
                                         boolean isDobavnica,
                                         IFinishingOperation next) {
        super(activity, next);
        this.isDobavnica = isDobavnica;
    }

    /**
     * Lets the next operation be set after construction, replacing the one given to the
     * constructor.
     */
    public void setNext(IFinishingOperation next) {
        this.next = next;
    }
    public OrderViewModel getStornoedModel() {
        return this.stornoOrderViewModel;
    }
    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel mdl) throws Exception {
        if (mdl == null) {
            throw new IllegalArgumentException("Order model cannot be null.");
        }
        // Any failure of the storno is passed on, and the next operation does not run.
        storno(mdl);
        if (next != null) {
            next.Execute(data, mdl);
        }
    }

    private void storno(OrderViewModel mdl) throws Exception {
        OrderStore tmp = OrderStore.Factory.getStore(activity.getApplicationContext());
        IFiscallizeFlowElement flow;
        if (isDobavnica) {
            flow = caseOfDobavnica(mdl, tmp);
        } else {
            flow = caseOfRacun(mdl, tmp);
        }
        // The flow reads its input from the map key "model", which is filled here through an
        // instance initializer of an anonymous HashMap.
        flow.Execute(new HashMap<String, Object>(){
            {
                this.put("model", mdl);
            }
        });
    }

    private IFiscallizeFlowElement caseOfRacun(OrderViewModel mdl, OrderStore tmp) throws Exception {
        // FURS data is stored under "storno". If it is missing, storno throws, and Execute
        // passes that on.
        FursFiscalData saved = GPersistentFursData.Get("storno");
        if (saved == null) {
            throw new Exception("FURS credentials have not been set! Cannot allow the commencement of the program!");
        }
        IFiscallizeFlowElement flow = new WithStorno(activity,
                mdl.getIzstavljalecTaxnum(),
                new Consumer<OrderViewModel>() {
                    @Override
                    public void accept(OrderViewModel orderViewModel) {
                        // The number is read, the model is saved, and then the counter is
                        // advanced. If saveOrder throws, the number is not used up.
                        orderViewModel.setInvoiceNumber("" + GPersistentInvoiceNumber.Get());
                        tmp.saveOrder(orderViewModel);
                        GPersistentInvoiceNumber.Next();
                        stornoOrderViewModel = orderViewModel;
                    }
                },
                new WithPersisting(activity, TestIssuing.isTestRacun(mdl) ? (d) -> {}  : new RegularWithReference(activity, saved)));
        return flow;
    }

    private IFiscallizeFlowElement caseOfDobavnica(OrderViewModel mdl,OrderStore tmp) {
        IFiscallizeFlowElement flow = new WithStorno(activity,
                mdl.getIzstavljalecTaxnum(),
                new Consumer<OrderViewModel>() {
                    @Override
                    public void accept(OrderViewModel orderViewModel) {
                        orderViewModel.setInvoiceNumber("" + GPersistentDobavnicaNumber.Get());
                        tmp.saveOrder(orderViewModel);
                        GPersistentDobavnicaNumber.Next();
                        stornoOrderViewModel = orderViewModel;
                    }
                },
                new WithPersisting(activity, null));
        return flow;
    }
}
