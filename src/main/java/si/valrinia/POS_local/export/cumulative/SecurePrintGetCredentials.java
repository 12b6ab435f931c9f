/*
 * Loads the fiscal data stored under "printing" and passes it to the consumer given to the
 * constructor. When the tax number contains "TEST", a yes/no dialog is shown first, and its answer
 * sets the taxpayer flag before the data is passed on. If loading throws, an error dialog is shown
 * and the consumer is not called.
 */
package si.valrinia.POS_local.export.cumulative;

import android.app.Activity;

import java.util.function.Consumer;

import si.valrinia.POS_local.common.MySimpleYesNoDialog;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

public class SecurePrintGetCredentials {

    Activity activity;
    Consumer<FursFiscalData> ffdAction;

    public SecurePrintGetCredentials(Activity activity, Consumer<FursFiscalData> ffdAction) {
        this.activity = activity;
        this.ffdAction = ffdAction;
    }

    public void print() {
        final FursFiscalData ffd;
        try {
            ffd = GPersistentFursData.Get("printing");
        } catch (Exception ex) {
            Utility.showErrorDialog(activity,"Napaka pri tiskanju ra\u010duna.", ex);
            return;
        }
        // Both dialog answers call the consumer; the only difference is whether setDavcniZavezanec
        // receives true or false.
        if (ffd.getTaxnum().contains("TEST")) {
            new MySimpleYesNoDialog(activity, "Tiskanje se vr\u0161i na nefiskalizirani napravi", "Natisnjeni bodo testni fiskalizacijski podatki. " +
                    "Dokumenta ne smete uporabiti za dejansko poslovanje. Ali \u017eelite da dokument natisnem kot dav\u010dni zavezanec?", ()-> {
                ffd.setDavcniZavezanec(true);
                ffdAction.accept(ffd);
            }, ()-> {
                ffd.setDavcniZavezanec(false);
                ffdAction.accept(ffd);
            }).show();
        } else {
            ffdAction.accept(ffd);
        }
    }

}
