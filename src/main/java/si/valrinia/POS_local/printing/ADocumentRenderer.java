package si.valrinia.POS_local.printing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.data.sqlite.DocumentTexts;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_formatting_serialization.VatExemptionClause;

public class ADocumentRenderer extends AppCompatActivity {
    public static final String EXTRA_LINES_TO_PRINT = "contentToPrint";
    public static final int RESULT_CODE = 18372;
    /**
     * This is static, so it outlives any one renderer and is never cleared here. The success
     * callback checks it for null.
     */
    public static Runnable onPrintSuccessFunction;

    /**
     * These two keys must equal DocumentComposerWrapper's PERSIST_INVOICE_HEADER/FOOTER strings.
     * The dialog writes under them and the composer reads from them.
     */
    public static final String PERSIST_INVOICE_HEADER= "persistInvoiceHeaderContent";
    public static final String PERSIST_INVOICE_FOOTER= "persistInvoiceFooterContent";

    /** Optional header field, printed under the address. The head dialog edits the same key
     *  (see {@link DocumentComposer}). */
    public static final String HEADER_FIELD_DODATNO = "Dodatno (PE)";

    ArrayList<String> lines;

    ADocumentRenderer_View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new ADocumentRenderer_View(this);
        view.create();

        if(getIntent().hasExtra(EXTRA_LINES_TO_PRINT)){
            lines = getIntent().getStringArrayListExtra(EXTRA_LINES_TO_PRINT);
            refresh();
        }else{
            try {
                // The exception is thrown and caught at once only so the error dialog has one to
                // show. lines stays null, refresh is not called, and content() would return null.
                throw new Exception("ADocumentRenderer expects a source to send it the text it needs to print, however it has received absolutely no input.");
            } catch (Exception e) {
                Utility.showErrorDialog(this, "Prišlo je kritične napake. Prosimo pokličite podporo.",e);
            }
        }
    }

    /**
     * Opened with an empty list to print: the screen is used to set up the
     * document texts rather than to print a bill.
     */
    boolean isSettingUp() {
        // Only an explicitly empty list counts as setting up. A missing extra leaves lines null,
        // which is not setting up.
        return lines != null && lines.isEmpty();
    }

    /**
     * What the document is built from — and also what it prints, so the preview
     * matches the paper.
     */
    ArrayList<String> content() {
        if (isSettingUp()) {
            // While setting up, the preview shows the exemption clause lines.
            return new ArrayList<>(VatExemptionClause.lines(
                    VatExemptionClause.isSwitchedOn() && VatExemptionClause.isAllowed(),
                    false,
                    32));
        }
        return lines;
    }

    void refresh(){
        // Rows are bound before composing, so their subtitles update even when composing throws
        // for a missing head.
        view.bindRows();
        try {
            DocumentComposerWrapper wrapper = new DocumentComposerWrapper();
            ArrayList<String> createdDocument = wrapper.compose(content());
            view.setLinesToView(createdDocument);
        }catch (IllegalStateException e){
            Utility.showWarningDialog(this, e.getMessage());
        }
        // Fallback if we get a yet unexpected exception such as string parsing (trying to cast a string
        // in a place that isn't a digit).
        catch (Exception e){
            Utility.showErrorDialog(this, "Tekst ni bil kreiran. Pri"+ "š"+"lo je do napake.", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @param whichFields is a key of the invoice header OR footer (a persisted map)
     * depending on the {@code fields} they select (either from header or footer). Functions as
     * an identifier.
     * @param fields are the TextInput (strings for user input)
     * */
    void onModifyFields(String whichFields, String title, String hint, List<String> fields){
        DocumentTextDialog.show(this,
                title,
                hint,
                fields,
                PersistentMap.Get(whichFields),
                (inputValues)->{
                    PersistentMap.Set(whichFields, inputValues);
                    // The fields that also live in the database are kept there in step.
                    DocumentTexts.mirror(getApplicationContext(), whichFields, inputValues);
                    refresh();
                });
    }

    /**
     * content() is also what gets printed, so while setting up the slip carries the clause lines,
     * the same as the preview.
     */
    public void onPrintBtnClick(){
        // Off the UI thread, with a "Tiskam..." dialog on top. The callbacks run
        // the success action or report the failure.
        BackgroundPrint.go(this,
                content(),
                () -> {
                    if(onPrintSuccessFunction != null) {
                        onPrintSuccessFunction.run();
                    }
                },
                this::reportFailure);
    }

    // One place maps "printing failed" to a dialog: a state problem or a failure
    // with a message is a warning, anything else an error. Nothing is shown when
    // the screen is already gone.
    private void reportFailure(Exception e) {
        // The print thread can finish after this screen has closed.
        if (!BackgroundPrint.canShowDialog(this)) {
            return;
        }
        String message = e.getMessage();
        // Any failure with a non-empty message is shown as a warning with that message. Only
        // message-less failures get the generic error.
        if (e instanceof IllegalStateException || (message != null && !message.isEmpty())) {
            Utility.showWarningDialog(this, message);
        } else {
            Utility.showErrorDialog(this, "Pri tiskanju je prišlo do napake.", e);
        }
    }
}
