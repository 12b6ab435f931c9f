/*
 * Loads one order from the order store by the id passed in the intent, formats it into text lines
 * and shows them, with actions to print, export, fiscalise, storno, e-mail it or change its
 * payment method. `model` is the shared state: `reload` replaces it with a fresh copy from the
 * store, and every action reads it. Long-running actions are wrapped in `NewThread`, whose error
 * callback posts a dialog back to the UI thread. On success they usually chain to a
 * `RunnableOperation` that reloads the screen, so changes made in the store show up here.
 * `onCreate` has to get a model from `reload` before it reads the document type or builds the
 * menu.
 */
package si.valrinia.POS_local.export.cumulative;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_finishing.NewThread;
import si.valrinia.POS_local.order_finishing.OpenProgressDialog;
import si.valrinia.POS_local.order_finishing.RunnableOperation;
import si.valrinia.POS_local.order_finishing.StornoThenFiscallizeOperation;
import si.valrinia.POS_local.order_finishing.printing.IntermediateOperation;
import si.valrinia.POS_local.order_finishing.printing.PrintOrderOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * A review screen for a document - a receipt or a dobavnica - as it prints.
 * If composing the lines fails, the raw lines are shown instead of a blank
 * screen.
 */
public class DocumentPreviewActivity extends AppCompatActivity {

    /**
     * Intent extra key for the integer order id; a missing extra reads as -1, which `reload`
     * treats as "not found" and closes the screen.
     */
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    /**
     * Replaced by a new object from the store on every `reload`, so a reference held by a running
     * operation may be an older copy than the one on screen.
     */
    private OrderViewModel model;
    private TextView title;
    private TextView comment;
    private TextView copies;
    private TextView document;
    private Button btnTiskaj;
    private Button btnIzvozi;
    private Button btnFiskaliziraj;
    private Button btnStorniraj;

    // what is on screen now, kept so emailing the document sends exactly this
    private List<String> shownLines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        title = (TextView) findViewById(R.id.tvDocumentTitle);
        comment = (TextView) findViewById(R.id.tvDocumentComment);
        copies = (TextView) findViewById(R.id.tvDocumentCopies);
        document = (TextView) findViewById(R.id.tvDocument);
        btnTiskaj = (Button) findViewById(R.id.btnTiskaj);
        btnIzvozi = (Button) findViewById(R.id.btnIzvozi);
        btnFiskaliziraj = (Button) findViewById(R.id.btnFiskaliziraj);
        btnStorniraj = (Button) findViewById(R.id.btnStorniraj);

        // Tapping the print-count label opens the list of recorded prints.
        copies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCopiesClick();
            }
        });

        findViewById(R.id.documentBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnTiskaj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintClick();
            }
        });
        // when data is kept on the device there is nothing to export to, so
        // the button is hidden altogether
        if (Provisioning.keepsDataOnDevice()) {
            btnIzvozi.setVisibility(View.GONE);
        } else {
            btnIzvozi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExportClick();
                }
            });
        }
        btnFiskaliziraj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFiscallizeClick();
            }
        });
        // Without the STORNO permission the button is removed entirely; with it, the licence only
        // changes how the button looks.
        if (Permissions.allows(Permission.STORNO)) {
            btnStorniraj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStornoClick();
                }
            });
            // without an active licence the button stays visible and
            // clickable but looks clearly faded
            if (!Licence.isActive()) {
                btnStorniraj.setAlpha(0.4f);
            }
        } else {
            btnStorniraj.setVisibility(View.GONE);
        }

        // On false the model is null and the activity is finishing, so the steps below, which read
        // the model, must be skipped.
        if (!reload()) {
            return;
        }
        // a dobavnica is not fiscalised
        if (isDobavnica()) {
            btnFiskaliziraj.setVisibility(View.GONE);
        }
        setUpMenu();
    }

    // The menu in the top bar with the less frequent actions.
    private void setUpMenu() {
        View menu = findViewById(R.id.documentMenuButton);
        // Computed once when the menu is set up and captured by the listener, so each popup
        // reflects the model as it was at creation.
        boolean changePayment = !isDobavnica()
                && Permissions.allows(Permission.NACIN_PLACILA);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap: the e-mail item is always added, the payment
                // item only when `changePayment` is true.
                PopupMenu popup = new PopupMenu(DocumentPreviewActivity.this, menu);
                popup.getMenu().add(0, MENU_SEND_BY_EMAIL, 0, "Pošlji na email");
                if (changePayment) {
                    popup.getMenu().add(0, MENU_PAYMENT_METHOD, 1, "Spremeni način plačila");
                }
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == MENU_SEND_BY_EMAIL) {
                        onEmailClick();
                    } else if (item.getItemId() == MENU_PAYMENT_METHOD) {
                        onChangePaymentMethodClick();
                    }
                    return true;
                });
                popup.show();
            }
        });
    }

    /**
     * Item ids given to the popup entries and compared against `getItemId()` in the click
     * listener.
     */
    private static final int MENU_SEND_BY_EMAIL = 1;
    private static final int MENU_PAYMENT_METHOD = 2;

    /**
     * Returns false and finishes the activity when there is no valid id or the store has no such
     * order; otherwise it refreshes the title, comment, print count and document text, and returns
     * true. Each successful action calls it again through `reloadOnUiThread`.
     */
    private boolean reload() {
        int id = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        model = id < 0 ? null : OrderStore.Factory.getStore(getApplicationContext()).getOrderById(id);
        if (model == null) {
            Utility.showWarningDialog(this, "Dokumenta ni bilo mogoče najti.");
            finish();
            return false;
        }
        title.setText(documentTitle());
        // A null or whitespace-only comment becomes empty and hides the view, so "  " leaves no
        // blank line on screen.
        String commentText = model.getComment() == null ? "" : model.getComment().trim();
        comment.setText(commentText);
        comment.setVisibility(commentText.isEmpty() ? View.GONE : View.VISIBLE);
        showPrintCount();
        render();
        return true;
    }

    /**
     * For a receipt numbered 42 this gives "Račun #42"; without an invoice number only the prefix
     * with the hash is returned.
     */
    private String documentTitle() {
        String prefix = isDobavnica() ? "Dobavnica #" : "Račun #";
        return model.getInvoiceNumber() == null ? prefix : prefix + model.getInvoiceNumber();
    }

    /**
     * Exact comparison against lowercase "dobavnica" on the document type, which is a different
     * field from the payment method checked in `loadSignature`.
     */
    private boolean isDobavnica() {
        return "dobavnica".equals(model.getDocumentType());
    }

    /**
     * On any exception from the signature, storno reference, fiscal data or formatting, a warning
     * is shown and the method returns early, leaving the previous text and `shownLines` on screen.
     */
    private void render() {
        List<String> lines = new ArrayList<>();
        try {
            loadSignature();
            // fill the storno reference before formatting so the preview shows
            // which original the document refers to
            StornoReference.fill(this, model);
            FursFiscalData fursData = GPersistentFursData.Get("printing");
            lines = new RacunFormatter(fursData, 32).Format(model);
            // A non-empty `getEllySlip` text is appended as one extra line after the formatted
            // document.
            if (model.getEllySlip() != null && !model.getEllySlip().equals("")) {
                lines.add(model.getEllySlip());
            }
        } catch (Exception ex) {
            // the preview itself must not crash, but it says why it could not
            // show the document
            Utility.showWarningDialog(this, ex.getMessage());
            return;
        }

        // Set to the raw lines first, so that if composing throws, e-mail sends the same raw lines
        // the fallback shows; a successful compose replaces them with the composed lines.
        this.shownLines = lines;
        try {
            shownLines = new DocumentComposerWrapper().compose(lines);
            document.setText(DocumentPreviewText.of(shownLines));
        } catch (IllegalStateException e) {
            // composing failed - show the raw lines instead
            document.setText(DocumentPreviewText.of(lines));
        }
    }

    // Loads the stored signature of a dobavnica so a reopened dobavnica shows it.
    private void loadSignature() {
        // The signature is fetched only when none is on the model yet, the payment method is
        // exactly "Dobavnica" and the document is not a storno; a store failure just leaves it
        // null.
        if (model.getSignature() != null) {
            return;
        }
        if (!"Dobavnica".equals(model.getPaymentMethod())) {
            return;
        }
        if (model.getIsStornoInvoice()) {
            return;
        }
        try {
            model.setSignature(OrderStore.Factory.getStore(getApplicationContext())
                    .getSignature(model.getId()));
        } catch (Exception ignored) {
            // no signature to show
        }
    }

    /**
     * The stored count includes the original, so the last copy number is count minus one: 1 shows
     * "izvirnik" and 3 shows "KOPIJA 2", while null or 0 hides the label.
     */
    private void showPrintCount() {
        int prints = model.getStevilkaKopije() == null ? 0 : model.getStevilkaKopije();
        if (prints < 1) {
            copies.setVisibility(View.GONE);
            return;
        }
        int last = prints - 1;
        copies.setText("Natisnjeno " + prints + "x · zadnji izpis: "
                + (last == 0 ? "izvirnik" : "KOPIJA " + last));
        copies.setVisibility(View.VISIBLE);
    }

    // Lists every recorded print of the document.
    private void onCopiesClick() {
        List<OrderStore.PrintRecord> prints = OrderStore.Factory
                .getStore(getApplicationContext()).getPrints(model.getId());
        StringBuilder text = new StringBuilder();
        for (OrderStore.PrintRecord print : prints) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(print.copyNumber == 0 ? "Izvirnik" : "KOPIJA " + print.copyNumber)
                    .append("\t").append(print.printedAt);
        }
        if (text.length() == 0) {
            text.append("Za ta dokument ni zabeleženih izpisov.");
        }
        new AlertDialog.Builder(this)
                .setTitle("Izpisi dokumenta")
                .setMessage(text.toString())
                .setPositiveButton("V redu", null)
                .show();
    }

    /**
     * `SecurePrintGetCredentials` supplies the fiscal data (`ffd`) to the callback, which runs the
     * print and then reloads, so the print count on screen is updated. The catch only covers
     * failures raised while starting the operation.
     */
    private void onPrintClick() {
        new SecurePrintGetCredentials(this, ffd -> {
            try {
                new PrintOrderOperation(DocumentPreviewActivity.this, true, ffd,
                        new RunnableOperation(x -> reloadOnUiThread())).Execute(new HashMap<>(), model);
            } catch (Exception ex) {
                Utility.showErrorDialog(DocumentPreviewActivity.this, "Napaka pri tiskanju računa.", ex);
            }
        }).print();
    }

    /**
     * Sends `shownLines` rather than reformatting, so the mail matches the preview, including the
     * raw fallback.
     */
    private void onEmailClick() {
        if (shownLines.isEmpty()) {
            Utility.showWarningDialog(this, "Dokument je prazen.");
            return;
        }
        // The hash is removed for the file name, so "Račun #42" becomes "Račun 42".
        String number = documentTitle().replace("#", "");
        DocumentMail.open(this, documentTitle(),
                DocumentPreviewText.of(shownLines),
                DocumentHtml.of(documentTitle(), shownLines),
                DocumentMail.fileName(number),
                MailRecipients.split(buyerEmail()));
    }

    // The default recipient: the e-mail of the partner matching the tax number
    // or, failing that, the name on the document.
    private String buyerEmail() {
        // One pass over all partners: a tax-number match returns at once, while only the first
        // case-insensitive name match is remembered and used after the loop. So a tax match on a
        // later partner wins over an earlier name match. Any exception yields an empty address.
        String taxNumber = model.getBuyerTaxNumber().trim();
        String name = model.getBuyer() == null ? "" : model.getBuyer().trim();
        if (taxNumber.isEmpty() && name.isEmpty()) {
            return "";
        }
        try {
            PartnerRecord byName = null;
            for (PartnerRecord partner : PartnerStore.Factory.getStore(getApplicationContext()).getAll()) {
                if (!taxNumber.isEmpty() && taxNumber.equals(partner.getTaxNumber().trim())) {
                    return partner.getEmail();
                }
                if (byName == null && !name.isEmpty()
                        && name.equalsIgnoreCase(partner.getName().trim())) {
                    byName = partner;
                }
            }
            return byName == null ? "" : byName.getEmail();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The failure consumer wraps the error in a `RuntimeException` with the message appended. The
     * `NewThread` error callback shows its dialog on the UI thread, and a successful export
     * reloads the screen.
     */
    private void onExportClick() {
        // a test receipt is never exported to Valrinia
        if (TestIssuing.isTestRacun(model)) {
            Utility.showWarningDialog(this, "Testni račun (TEST-TEST) se ne izvaža v Valrinia.");
            return;
        }
        IFinishingOperation op = new NewThread(this, new ExportOrderOperation(this, true, new Consumer<Exception>() {
            @Override
            public void accept(Exception ex) {
                throw new RuntimeException("Izvazanje ni uspelo! Ali imate vklopljen internet?" + ex.getMessage());
            }
        }, new RunnableOperation(x -> reloadOnUiThread())), (viewModel, ex) -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showErrorDialog(DocumentPreviewActivity.this, "Izvazanje ni uspelo. Ali imate vklopljen internet?", ex);
            }
        }));
        try {
            op.Execute(new HashMap<>(), model);
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Pri\u0161lo je do napake pri izva\u017eanju.", ex);
        }
    }

    /**
     * The already-fiscalised check (non-empty EOR) runs before the test-receipt check, so a
     * fiscalised test receipt gets the first warning.
     */
    private void onFiscallizeClick() {
        if (model.getEor() != null && !model.getEor().isEmpty()) {
            Utility.showWarningDialog(this, "Ta račun je že fiskaliziran.");
            return;
        }
        // a test receipt is never sent to FURS
        if (TestIssuing.isTestRacun(model)) {
            Utility.showWarningDialog(this, "Testni račun (TEST-TEST) se ne fiskalizira.");
            return;
        }
        IFinishingOperation fo = new NewThread(this, new FiscallizeOperation(this, true, new RunnableOperation(x -> reloadOnUiThread())),
                (viewModel, ex) -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // no connection to FURS is only a warning, not an error
                if (FiscallizeOperation.isOffline(ex)) {
                    Utility.showWarningDialog(DocumentPreviewActivity.this,
                            "Ni povezave s FURS. Fiskalizirajte kasneje.");
                    return;
                }
                Utility.showErrorDialog(DocumentPreviewActivity.this, "Pri\u0161lo je do napake pri fiskalizaciji.", ex);
            }
        }));
        try {
            fo.Execute(new HashMap<>(), model);
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Pri\u0161lo je do napake pri fiskalizaciji.", ex);
        }
    }

    private void onStornoClick() {
        // `DeactivatedTill.blocks` decides on its own; this method just returns when it says so.
        if (DeactivatedTill.blocks(this)) {
            return;
        }
        if (model.getIsStornoInvoice()) {
            Utility.showWarningDialog(this, "Ta dokument je storno in ga ni mogoče stornirati.");
            return;
        }
        if (model.getIsStornoed()) {
            Utility.showWarningDialog(this, "Ta dokument je že storniran.");
            return;
        }
        // Fiscal data is loaded before anything runs, so if it cannot be read no storno is
        // started.
        FursFiscalData fursFiscalData = null;
        try {
            fursFiscalData = GPersistentFursData.Get("storno");
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Napaka pri storniranju računa.", ex);
            return;
        }
        // Created with no next step, because `afterStornoOperation` needs this instance to read
        // the storno model; `setNext` then completes the chain: progress dialog, storno, then the
        // closing steps.
        StornoThenFiscallizeOperation storno = new StornoThenFiscallizeOperation(this, isDobavnica(), null);
        IFinishingOperation afterStorno = afterStornoOperation(fursFiscalData, storno);
        storno.setNext(afterStorno);
        IFinishingOperation fo = new NewThread(this, new OpenProgressDialog(this, storno),
                (viewModel, ex) -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showErrorDialog(DocumentPreviewActivity.this, "Pri\u0161lo je do napake pri stornaciji.", ex);
            }
        }));
        try {
            fo.Execute(new HashMap<>(), model);
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Nisem uspel stornirati!", ex);
        }
    }

    /**
     * The chain is built from the inside out: closing the screen, wrapped in printing when a
     * printer is ready at build time, wrapped in export unless data stays on the device. At run
     * time it goes export, print, finish.
     */
    private IFinishingOperation afterStornoOperation(FursFiscalData fursFiscalData,
            StornoThenFiscallizeOperation storno) {
        // after the storno the preview is closed, back to the list
        RunnableOperation backToTheList = new RunnableOperation(x -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }));
        IFinishingOperation closingPart = PrinterAvailability.isReady()
                ? new PrintOrderOperation(this, true, fursFiscalData, backToTheList)
                : backToTheList;
        // unless data is kept on the device, the storno is also exported to
        // Valrinia; an export failure is ignored here
        if (!Provisioning.keepsDataOnDevice()) {
            closingPart = new ExportOrderOperation(this, true, new Consumer<Exception>() {
                        @Override
                        public void accept(Exception ignored) {
                        }
                    }, closingPart);
        }
        // the rest of the chain runs on the model returned by the storno
        return new IntermediateOperation(this, (data, viewModel, next) -> {
            OrderViewModel mdl = storno.getStornoedModel();
            if (next != null) {
                try {
                    next.Execute(data, mdl);
                } catch (Exception ignored) {
                }
            }
        }, closingPart);
    }

    // Offers the other enabled payment methods, unless the change is refused.
    private void onChangePaymentMethodClick() {
        String refusal = paymentMethodChangeRefusal();
        if (refusal != null) {
            Utility.showWarningDialog(this, refusal);
            return;
        }
        String current = model.getPaymentMethod();
        List<String> targets = PaymentMethods.changeTargets(current);
        if (targets.isEmpty()) {
            Utility.showWarningDialog(this, "Ni drugega vklopljenega načina plačila, v katerega bi lahko spremenili račun.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Plačano: " + current)
                .setItems(targets.toArray(new String[0]),
                        (dialog, which) -> confirmPaymentMethodChange(current, targets.get(which)))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    // What speaks against changing the method at all - null means: allowed.
    // Every refusal names the concrete reason.
    private String paymentMethodChangeRefusal() {
        // The checks run in a fixed order and the first that matches is returned, so a storno
        // document always gets the first message even if other checks would also refuse.
        if (model.getIsStornoInvoice()) {
            return "Storno računa ni mogoče spremeniti.";
        }
        if (model.getIsStornoed()) {
            return "Račun je storniran, zato mu načina plačila ni mogoče spremeniti.";
        }
        // paid through the payment terminal
        if (model.getEllySlip() != null && !model.getEllySlip().isEmpty()) {
            return "Račun je bil plačan prek plačilnega terminala, zato mu načina plačila ni mogoče spremeniti. Uporabite storno.";
        }
        if (!isThisYear()) {
            return "Račun je iz preteklega poslovnega leta, zato mu načina plačila ni mogoče spremeniti.";
        }
        String method = model.getPaymentMethod();
        if (method == null) {
            return "Račun nima zapisanega načina plačila.";
        }
        return null;
    }

    /**
     * Compares the first four characters of the stored date string with the current calendar year;
     * a null date or one shorter than four characters counts as this year, so it does not block
     * the change.
     */
    private boolean isThisYear() {
        String issued = model.getDateString();
        if (issued == null || issued.length() < 4) {
            return true;
        }
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        return issued.substring(0, 4).equals(currentYear);
    }

    /**
     * Only the positive button changes anything; cancelling just closes the dialog.
     */
    private void confirmPaymentMethodChange(String from, String to) {
        new AlertDialog.Builder(this)
                .setTitle("Sprememba načina plačila")
                .setMessage("Račun #" + model.getInvoiceNumber()
                        + " spremenim iz \"" + from + "\" v \"" + to + "\"?")
                .setPositiveButton("Spremeni", (dialog, which) -> changePaymentMethod(from, to))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * The store update and the Z report lookup share one try, so if either fails the event log
     * entry, reload, message and re-export are all skipped. A null Z report number means the
     * invoice is not yet in any Z report.
     */
    private void changePaymentMethod(String from, String to) {
        OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
        Integer zReport;
        try {
            store.changePaymentMethod(model.getId(), to);
            // looked up before the audit entry is written
            zReport = store.zReportNumberOf(model.getId());
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Načina plačila ni bilo mogoče spremeniti.", ex);
            return;
        }
        EventLog.paymentMethodChanged(
                model.getInvoiceNumber(), from, to, zReport);
        // Reload before the message so the screen already shows the new method; the re-export then
        // uses the reloaded model.
        reload();
        Utility.showWarningDialog(this, afterChangeMessage(to, zReport));
        exportChangedPaymentMethod();
    }

    // Marks the order unexported and exports it again, so Valrinia gets the
    // new payment method.
    private void exportChangedPaymentMethod() {
        if (Provisioning.keepsDataOnDevice()) {
            // no Valrinia to send anything to
            return;
        }
        try {
            OrderStore.Factory.getStore(getApplicationContext()).markUnexported(model.getId());
            model.setExported(false);
        } catch (Exception ignored) {
            return;
        }
        IFinishingOperation op = new NewThread(this,
                new ExportOrderOperation(this, true, ex -> {
                    // stays unexported
                }, new RunnableOperation(x -> reloadOnUiThread())),
                (viewModel, ex) -> {
                });
        try {
            op.Execute(new HashMap<>(), model);
        } catch (Exception ignored) {
        }
    }

    // Tells whether the invoice was already counted in a Z report, which then
    // has to be reprinted.
    private String afterChangeMessage(String to, Integer zReport) {
        StringBuilder message = new StringBuilder(
                "Način plačila je spremenjen v \"" + to + "\".");
        if (zReport == null) {
            message.append("\n\nZ obračun za ta račun še ni bil narejen, zato bo upoštevan pri naslednjem Z obračunu.");
        } else {
            message.append("\n\nPOZOR: ta račun je že zajet v Z obračun št. ").append(zReport)
                    .append(", ki je bil natisnjen s starim načinom plačila. Z obračun št. ")
                    .append(zReport).append(" ponovno natisnite in ga zamenjajte s starim izpisom.");
        }
        return message.toString();
    }

    /**
     * Completion steps of the threaded operations can run off the UI thread, and `reload` touches
     * views, so it is posted to the UI thread.
     */
    private void reloadOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }
}
