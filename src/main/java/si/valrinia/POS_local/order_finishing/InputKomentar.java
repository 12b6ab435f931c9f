/*
 * Asks the user for a comment in a text dialog, strips it down to plain ASCII letters and digits,
 * stores it in the shared data map under "comment" and passes the map on with a null model.
 * Execute only opens the dialog and returns. The chain continues later in onClick, which reads the
 * map that Execute saved in the data field, so a later step is expected to build the
 * OrderViewModel.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.text.InputType;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.HashMap;

import si.valrinia.POS_local.common.MySimplePositiveDialog;
import si.valrinia.POS_local.common.OrderViewModel;

public class InputKomentar extends FinishingOperationBase implements IFinishingOperation, MySimplePositiveDialog.OnPositiveButtonClickListener {

    HashMap<String, String> data;

    public InputKomentar(Activity aOrdersTab, IFinishingOperation next) {
        super(aOrdersTab, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        this.data = data;
        if(data == null) throw new IllegalArgumentException("Data must not be null");
        if(ovm != null) {
            String err = "This class requires ovm to be null, because it is only a";
            err+="\n prompt to input a comment that gets passed down the IFinishingOperation chain!";
            err+="\n it assumes that down the chain an OrderViewModel will be created";
            throw new IllegalArgumentException(err);
        }
        openKomentarDialog(this.activity);
    }

    @Override
    public void onClick(String komentar) {
        // An empty comment ends the flow here: nothing is passed on and no message is shown.
        if(!komentar.equals("")) {
            komentar = normalizeComment(komentar);

            try {
                data.put("comment", komentar); // ne potrebujemo preverjati null za komentar!
                next.Execute(this.data, null);
            } catch (Exception e) {
                // Any exception from a later step in the chain is shown as a long toast;
                // String.valueOf turns a missing message into the text "null".
                Toast.makeText(this.activity, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openKomentarDialog(Activity aOrdersTab) {
        si.valrinia.POS_local.common.MySimplePositiveDialog dial =
                new si.valrinia.POS_local.common.MySimplePositiveDialog(aOrdersTab, "Vpišite komentar",
                        InputType.TYPE_CLASS_TEXT, this);
        dial.show();
    }

    private String normalizeComment(String komentar) {
        // Example: "Ćevapi, 2x" becomes "Cevapi  2x" here and "Cevapi2x" after the filter below. Đ
        // and đ are replaced by hand because NFD does not split them into a base letter and a
        // mark.
        String replaced = komentar.replace(',', ' ').replace('\n', ' ')
                .replace('ć', 'c').replace('Ć', 'C')
                .replace('Š', 'S').replace('š', 's')
                .replace('Ž', 'Z').replace('ž', 'z')
                .replace('Đ', 'D').replace('đ', 'd');

        // NFD splits letters such as č into a base letter plus a combining mark. The regex then
        // drops that mark along with spaces, punctuation and anything else outside A-Z, a-z and
        // 0-9.
        String result = Normalizer.normalize(replaced, Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9]", "");

        return result;
    }
}
