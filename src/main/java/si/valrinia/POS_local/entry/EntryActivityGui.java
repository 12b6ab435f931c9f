package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;

/**
 * Shows the entry pages: configuration, data import and operator login.
 */
public class EntryActivityGui {

    ConfigurationPage configuration;
    ImportPage importPage;
    OperatorLoginPage login;

    private final EntryActivity activity;
    private final Callbacks callbacks;

    public EntryActivityGui(EntryActivity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /** Activated and chosen -> login, configuration otherwise. */
    public static EntryPage startingPage() {
        if (Provisioning.isActivated() && Provisioning.isChosen()) {
            return EntryPage.LOGIN;
        }
        return EntryPage.CONFIGURATION;
    }

    public void show(EntryPage page) {
        configuration = null;
        importPage = null;
        login = null;

        switch (page) {
            case CONFIGURATION: {
                activity.setContentView(R.layout.activity_configuration);
                configuration = new ConfigurationPage(activity, callbacks);
                break;
            }
            case IMPORT: {
                activity.setContentView(R.layout.activity_import);
                importPage = new ImportPage(activity, callbacks);
                break;
            }
            default: {
                activity.setContentView(R.layout.activity_operator_login);
                login = new OperatorLoginPage(activity, callbacks);
                break;
            }
        }

        showVersion();
    }

    public interface Callbacks {
        /** Configuration: continue with the entered credential. */
        void onZacni();
        /** Import: fetch the data for the entered or stored credential. */
        void onPrenesiPodatke();
        /** Import: open "My Birobox" for the entered or stored credential. */
        void onMojBirobox();
        /** Login: validate username/password and start the till. */
        void onVstop();
        /** Proceed to the import screen. */
        void onGoToImport();
        /** Configuration: skip activation with a service licence grace period. */
        void onPreskociKonfiguracijo();
        /** Back to the configuration screen, behind the service code prompt. */
        void onBackToConfiguration();
    }

    static void openNavodila(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(NAVODILA_URL));
        activity.startActivity(intent);
    }

    private static final String NAVODILA_URL =
            "https://manuals.example/navodila/blagajna.pdf";

    private void showVersion() {
        TextView version = (TextView) activity.findViewById(R.id.version_info);
        if (version == null) return;
        version.setText("Version: 2.0.7-taxphonetest-DEBUG");
    }
}
