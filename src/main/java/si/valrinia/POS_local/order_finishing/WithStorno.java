/*
 * Turns a finished invoice into a cancelling (storno) invoice inside a chain of fiscalization
 * steps. Execute rejects an order that is already stornoed or is itself a storno invoice. It
 * builds a negated copy, marks the original as stornoed and saves it, and puts the copy in the
 * shared map under "model" and the original under "refInvoice". It then hands the map to the next
 * element. The copy is saved only after the next element returns, so anything later steps set on
 * it is stored with it.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class WithStorno extends FFEBase implements IFiscallizeFlowElement {
    String operaterTaxnum;
    Consumer<OrderViewModel> documentNumberFunc;
    public WithStorno(Activity activity, String operaterTaxnum, Consumer<OrderViewModel> documentNumberFunc, IFiscallizeFlowElement next){
        super(activity, next);

        this.operaterTaxnum = operaterTaxnum;
        this.documentNumberFunc = documentNumberFunc;
    }

    @Override
    public void Execute(Map<String, Object> data) throws Exception {
        OrderViewModel mdl = (OrderViewModel)data.get("model");

        // The two checks allow only an original invoice that has not yet been cancelled to be
        // cancelled, so storno invoices never chain.
        if(mdl.getIsStornoed()) {
            throw new IllegalArgumentException("Cannot storno an invoice that is already stornoed");
        }

        if(mdl.getIsStornoInvoice()) {
            throw new IllegalArgumentException("Cannot storno a storno invoice");
        }

        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

        OrderViewModel stornoMdl = createStornoOvm(mdl, documentNumberFunc);
        stornoMdl.setIsStornoInvoice(true);
        stornoMdl.setOriginalOfStorno_InvoiceNumber(mdl.getInvoiceNumber());

        // The signature is read from the stored record of the original by its id, because the
        // in-memory model may not carry it.
        Bitmap bmp = store.getSignature(mdl.getId());
        stornoMdl.setSignature(bmp); //storno signature is same as signature on original invoice

        // The original is marked and saved before the later steps run, so it is already flagged
        // while the storno is being processed.
        mdl.setIsStornoed(true);
        store.upsertOrder(mdl);

        //replace model to be stornoed with storno model for the next steps
        data.put("model", stornoMdl);
        //include reference to original model
        data.put("refInvoice", mdl);

        next.Execute(data);

        // Saved after the chain returns, so values that later elements set on stornoMdl are
        // persisted with it.
        store.upsertOrder(stornoMdl);
    }

    /**
     * Builds the storno from a deep copy so the original model is not changed. It negates the
     * totals and row prices, gives the copy a new number and issuer, and clears the values that
     * belonged to the original's fiscal record.
     */
    private OrderViewModel createStornoOvm(final OrderViewModel mdl, final Consumer<OrderViewModel> setNextNumber) throws Exception {
        OrderViewModel stornoMdl = mdl.deepCopy();

        //id of original must be removed
        stornoMdl.setId(null);

        stornoMdl.setEllySlip(""); //don't copy the slip of the original to stornoMdl

        stornoMdl.setDate(new Date());
        // The total is net plus tax, taken from the original's per-tax-class breakdown, formatted
        // to two decimals and prefixed with "-". For example, net 10.00 and tax 2.20 give
        // "-12.20", formatted with the default locale's decimal separator.
        SFurs_TaxesPerSeller taxesPerSeller = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
        double total_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxesPerSeller);
        double total_no_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxesPerSeller);
        stornoMdl.setTotal("-" + String.format("%.2f", total_no_ddv+total_ddv));
        stornoMdl.setExported(false);

        // Each row's price, in the first column whose name starts with "Cena", gets a "-"
        // prepended as text, so "4.50" becomes "-4.50".
        for(Row row : stornoMdl.getOriginalOrderList()) {
            String newPrice = "-" + OrderListHelper.GetValue_ByColumnNamePrefix(row, stornoMdl.getOriginalHeaderRow(), "Cena");
            OrderListHelper.SetValue_ByColumnNamePrefix(row, stornoMdl.getOriginalHeaderRow(), "Cena", newPrice);
        }

        // The copy counter inherited from the original is reset, so prints of the storno are
        // counted from the start.
        stornoMdl.resetStevilkaKopije();

        // Numbering runs through the supplied consumer after the copy is made, so the storno does
        // not keep the original's invoice number.
        setNextNumber.accept(stornoMdl);
        stornoMdl.setIzstavljalecTaxnum(operaterTaxnum);

        //clear the fiscal fields copied from the original
        stornoMdl.setZoi("");
        stornoMdl.setEor("");
        stornoMdl.setQrCode("");
        stornoMdl.setXmlFursRequest("");
        stornoMdl.setXmlFursResponse("");

        stornoMdl.setOriginalOfStorno_InvoiceNumber(mdl.getInvoiceNumber());
        stornoMdl.setStornoReference(StornoReference.of(mdl));

        return stornoMdl;
    }
}
