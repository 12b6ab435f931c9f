/*
 * Wires the import page's two buttons and its back link to the matching EntryActivityGui
 * callbacks; the page holds no state and does nothing beyond forwarding clicks.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import si.valrinia.POS_local.R;

/// The import page: download the data, use My BiroBox, or go back to the configuration.
class ImportPage {

    /**
     * The views are looked up on the activity's current layout, so that layout must already be set
     * before this constructor runs.
     */
    ImportPage(final Activity activity, final EntryActivityGui.Callbacks callbacks) {
        Button prenesi = (Button) activity.findViewById(R.id.Import_Prenesi_Button);
        prenesi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onPrenesiPodatke();
            }
        });

        Button mojBirobox = (Button) activity.findViewById(R.id.Import_MojBirobox_Button);
        mojBirobox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onMojBirobox();
            }
        });

        TextView back = (TextView) activity.findViewById(R.id.Import_NazajNaKonfiguracijo_Link);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onBackToConfiguration();
            }
        });
    }
}
