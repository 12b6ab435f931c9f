/*
 * Shows one stored order, looked up by the id passed in EXTRA_ORDER_ID, as a read-only document on
 * the shared document-preview layout. onCreate loads the order into the model field, closes with a
 * warning if none is found, hides the controls this screen does not use, and fills in the title
 * and the comment. It then wires the print button to NarociloPrint and the reused export button to
 * RestoreToTill. Last, render formats the order and displays it. render and both click handlers
 * read model, so they depend on onCreate having set it to a non-null order first.
 */
package si.valrinia.POS_local.export;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

/**
 * Read-only preview of a single stored Narocilo. The only actions offered are
 * printing it and restoring it to the sales till.
 */
public class NarociloPreviewActivity extends AppCompatActivity {

    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    private OrderViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        // The default of -1 stands for a missing extra; any negative id is treated as not found
        // without querying the store.
        int id = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        model = id < 0
                ? null
                : OrderStore.Factory.getStore(getApplicationContext()).getOrderById(id);
        if (model == null) {
            Utility.showWarningDialog(this, "Naročila ni bilo mogoče najti.");
            finish();
            // finish() does not end onCreate, so this return keeps the null model from being
            // dereferenced below.
            return;
        }

        findViewById(R.id.documentBackButton).setOnClickListener(v -> onBackPressed());
        // Hide the actions that don't apply to a stored order.
        findViewById(R.id.documentMenuButton).setVisibility(View.GONE);
        findViewById(R.id.tvDocumentCopies).setVisibility(View.GONE);
        findViewById(R.id.btnFiskaliziraj).setVisibility(View.GONE);
        findViewById(R.id.btnStorniraj).setVisibility(View.GONE);

        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(model.getDate());
        // Invoice number 17 gives the title "Naročilo #17 · " followed by the date; a null number
        // drops the " #…" part entirely.
        String number = model.getInvoiceNumber() == null
                ? ""
                : " #" + model.getInvoiceNumber();
        ((TextView) findViewById(R.id.tvDocumentTitle))
                .setText("Naročilo" + number + " · " + date);

        TextView comment = (TextView) findViewById(R.id.tvDocumentComment);
        // Trimming means a comment made only of whitespace counts as empty and hides the view.
        String note = model.getComment() == null ? "" : model.getComment().trim();
        comment.setText(note);
        comment.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        Button print = (Button) findViewById(R.id.btnTiskaj);
        print.setText("Natisni");
        // The single order is wrapped in a one-element list because NarociloPrint takes a list;
        // NarociloPrint checks printer readiness itself.
        print.setOnClickListener(v -> NarociloPrint.print(this, Collections.singletonList(model)));

        // The "Izvozi" slot is reused as "back to the till".
        Button toTill = (Button) findViewById(R.id.btnIzvozi);
        toTill.setText("Na blagajno");
        toTill.setOnClickListener(v -> RestoreToTill.restore(this, model));

        render();
    }

    /** Renders this one stored order into the document view. */
    private void render() {
        TextView document = (TextView) findViewById(R.id.tvDocument);
        List<String> lines;
        try {
            // This uses the same formatter argument as NarociloPrint, so the preview is built from
            // the same lines that get printed.
            lines = new NarociloFormatter(32).Format(model);
        } catch (Exception e) {
            // On a formatting failure the document view keeps whatever text it had, and nothing
            // further is rendered.
            Utility.showWarningDialog(this, e.getMessage());
            return;
        }

        // If the document can't be composed, show the formatted lines as they are.
        try {
            document.setText(DocumentPreviewText.of(new DocumentComposerWrapper().compose(lines)));
        } catch (IllegalStateException e) {
            // Only IllegalStateException takes this fallback; any other exception from compose
            // propagates.
            document.setText(DocumentPreviewText.of(new ArrayList<>(lines)));
        }
    }

}
