/*
 * Shows a Z closing report, or the X report when the id extra is 0, as read-only text with back,
 * e-mail and print actions. onCreate loads the report from ObracunRepository and closes the
 * activity on failure. It then renders preview text with the fiscal data stored under "printing".
 * E-mail sends that rendered on-screen text, while print rebuilds the report lines from the fiscal
 * data that SecurePrintGetCredentials passes to its callback and hands them to the print switch.
 */
package si.valrinia.POS_local.obracun;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.mail.SendMenu;
import si.valrinia.POS_local.mail.ZObracunCompose;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * Read-only preview of a Z-obracun (or the X-obracun when the id is 0):
 * shows the receipt text and offers back, e-mail and print actions.
 */
public class ZObracunPreviewActivity extends AppCompatActivity {

    /**
     * Intent extra holding the report id: 0 selects the X report, and any other value is looked up
     * by id.
     */
    public static final String EXTRA_ZOBRACUN_ID = "EXTRA_ZOBRACUN_ID";

    private Obracun obracun;
    private TextView document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        // The rendered text in this view doubles as the e-mail body.
        document = findViewById(R.id.tvDocument);

        // Action buttons are meaningless for a closing document; only
        // back, e-mail and print are supported.
        findViewById(R.id.tvDocumentComment).setVisibility(View.GONE);
        findViewById(R.id.btnIzvozi).setVisibility(View.GONE);
        findViewById(R.id.btnFiskaliziraj).setVisibility(View.GONE);
        findViewById(R.id.btnStorniraj).setVisibility(View.GONE);

        findViewById(R.id.documentBackButton).setOnClickListener(v -> onBackPressed());
        SendMenu.attach(findViewById(R.id.documentMenuButton), this::onEmailClick);
        ((Button) findViewById(R.id.btnTiskaj)).setOnClickListener(v -> onPrintClick());

        // A missing extra gives -1, which is passed to getById like any other id.
        long id = getIntent().getLongExtra(EXTRA_ZOBRACUN_ID, -1);
        ObracunRepository repo = new ObracunRepository(this);
        try {
            obracun = id == 0L
                    ? repo.getXObracun()
                    : repo.getById(id);
        } catch (RuntimeException ex) {
            Utility.showWarningDialog(this, ex.getMessage());
            // Both failure paths warn and close; the return stops render from running without a
            // report.
            finish();
            return;
        }
        if (obracun == null) {
            Utility.showWarningDialog(this, "Obračuna ni bilo mogoče najti.");
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tvDocumentTitle)).setText(headerLine());
        render();
    }

    private String headerLine() {
        return ZObracunText.headerLine(obracun);
    }

    private void render() {
        try {
            // The preview uses the stored "printing" fiscal data, while printing builds its lines
            // from the data passed by the credentials callback.
            document.setText(ZObracunText.of(getApplicationContext(), obracun,GPersistentFursData.Get("printing")));
        } catch (Exception ex) {
            // A rendering failure only shows an error, and the activity stays open.
            Utility.showErrorDialog(this, "Tekst ni bil kreiran. Prišlo je do napake.", ex);
        }
    }

    // ---------------------------------------------------------------- //
    // Document composition
    // ---------------------------------------------------------------- //

    private ArrayList<String> lines(FursFiscalData fd) throws Exception {
        // Rebuilds the lines from the repository data on each call, using the given fiscal data.
        return ZObracunText.lines(getApplicationContext(), obracun, fd);
    }

    // ---------------------------------------------------------------- //
    // Actions: e-mail + printing
    // ---------------------------------------------------------------- //

    private void onEmailClick() {
        String body = document.getText() == null ? "" : document.getText().toString();
        // A blank preview, for example after a rendering failure, blocks sending.
        if (body.trim().isEmpty()) {
            Utility.showWarningDialog(this, "Obračun je prazen.");
            return;
        }
        String subject = ZObracunCompose.subject(obracun);
        DocumentMail.open(this, subject, body,
                DocumentHtml.of(subject, body),
                ZObracunCompose.fileName(obracun),
                MailRecipients.split(ZObracunMailSettings.recipients()));
    }

    private void onPrintClick() {
        // Lines are built only once credentials supply fiscal data; the completion runnable does
        // nothing, and any failure while building or printing is shown as an error dialog.
        new SecurePrintGetCredentials(this, ffd -> {
        try {
            new PrintImmediatelyOrDelay_Switch(true,
                    this,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).Go(lines(ffd));

         } catch (Exception ex) {
             Utility.showErrorDialog(this, ex.getMessage(), ex);
         }
        }
        ).print();
    }
}
