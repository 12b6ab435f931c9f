/*
 * Lets the user pick a date range, loads the orders in that range and shows them as fixed-width
 * text lines that can then be printed or sent by email. reportLines is the shared state:
 * generateReport fills it, and printReport and emailReport read it. The visibility of printDock
 * tells whether those lines are a real report or only the "no orders" message. Formatting runs
 * inside the callback passed to SecurePrintGetCredentials, which supplies the object whose
 * isDavcniZavezanec flag is passed to the formatter.
 */
package si.valrinia.POS_local.obracun;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.mail.SendMenu;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

public class PeriodReportActivity extends AppCompatActivity {

    Button btnDateFrom, btnDateTo, btnGenerate, btnPrint;
    ListView listViewReport;
    View printDock;
    /**
     * The date-picker lambdas change these Calendar objects in place, so the button labels and
     * generateReport always read the latest choice.
     */
    Calendar calFrom = Calendar.getInstance();
    Calendar calTo = Calendar.getInstance();
    /**
     * displayFormat (day.month.year) is used for button labels and email text; dbFormat
     * (year-month-day) is used for the strings passed to the query.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Null until a report has been generated; both printing and email check it before use.
     */
    ArrayList<String> reportLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_report);

        btnDateFrom = findViewById(R.id.btnDateFrom);
        btnDateTo = findViewById(R.id.btnDateTo);
        btnGenerate = findViewById(R.id.btnGenerate);
        btnPrint = findViewById(R.id.btnPrint);
        listViewReport = findViewById(R.id.listViewReport);
        printDock = findViewById(R.id.printDock);

        // Set defaults: first of current month to today
        calFrom.set(Calendar.DAY_OF_MONTH, 1);
        // calTo keeps today's date. generateReport appends its own fixed times to the dates, so
        // these time fields only change the Calendar values.
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calTo.set(Calendar.HOUR_OF_DAY, 23);
        calTo.set(Calendar.MINUTE, 59);
        calTo.set(Calendar.SECOND, 59);

        updateDateButtons();

        // Each picker edits the Calendar it is given and then refreshes both labels.
        btnDateFrom.setOnClickListener(v -> showDatePicker(calFrom, () -> updateDateButtons()));
        btnDateTo.setOnClickListener(v -> showDatePicker(calTo, () -> updateDateButtons()));
        btnGenerate.setOnClickListener(v -> generateReport());
        btnPrint.setOnClickListener(v -> printReport());
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        SendMenu.attach(findViewById(R.id.reportMenuButton), this::emailReport);
    }

    private void updateDateButtons() {
        btnDateFrom.setText(displayFormat.format(calFrom.getTime()));
        btnDateTo.setText(displayFormat.format(calTo.getTime()));
    }

    /**
     * DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass straight
     * through; hour, minute and second are left unchanged.
     */
    private void showDatePicker(Calendar cal, Runnable onSet) {
        DatePickerDialog picker = new DatePickerDialog(this,
                (view, year, month, day) -> {
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    onSet.run();
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    private void generateReport() {
        // Covers whole days at both ends: the start date gets 00:00:00 and the end date gets
        // 23:59:59.
        String dateFrom = dbFormat.format(calFrom.getTime()) + " 00:00:00";
        String dateTo = dbFormat.format(calTo.getTime()) + " 23:59:59";

        OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
        List<OrderViewModel> orders = store.getOrdersByDateRange(dateFrom, dateTo);

        // An empty result still sets reportLines, to a one-line message, but hides printDock;
        // emailReport checks that visibility and so will not send the message as a report.
        if (orders.isEmpty()) {
            reportLines = new ArrayList<String>();
            reportLines.add("Ni računov v izbranem obdobju.");
            displayReport(reportLines);
            printDock.setVisibility(View.GONE);
            return;
        }

        // The formatting runs only when SecurePrintGetCredentials calls this callback after
        // print(); the display dates are read from the calendars at that moment.
        new SecurePrintGetCredentials(this, (ffd) -> {
            try {
                PeriodReportFormatter formatter = new PeriodReportFormatter(32, ffd.isDavcniZavezanec());
                String displayFrom = displayFormat.format(calFrom.getTime());
                String displayTo = displayFormat.format(calTo.getTime());
                reportLines = formatter.Format(orders, displayFrom, displayTo);
                displayReport(reportLines);
                printDock.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Utility.showErrorDialog(PeriodReportActivity.this, e.getMessage(), e);
            }
        }).print();
    }

    private void displayReport(ArrayList<String> lines) {
        // getView restyles every row, including recycled ones; a monospace font keeps the columns
        // of the fixed-width lines aligned.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                String line = getItem(position);
                tv.setTypeface(Typeface.MONOSPACE);
                tv.setTextSize(11);
                tv.setPadding(8, 1, 8, 1);
                // Both minimum-height setters are cleared so the default list item height does not
                // spread the report lines apart.
                tv.setMinHeight(0);
                tv.setMinimumHeight(0);
                tv.setLineSpacing(0, 1.0f);
                return v;
            }
        };
        // No divider, so the lines read as one continuous document.
        listViewReport.setDividerHeight(0);
        listViewReport.setAdapter(adapter);
    }

    private void emailReport() {
        // Needs both generated lines and a visible dock, which rules out the "no orders" message.
        if (reportLines != null && printDock.getVisibility() == View.VISIBLE) {
            String text;
            try {
                // If composing throws IllegalStateException, the email falls back to the raw
                // displayed lines.
                text = DocumentPreviewText.of(new DocumentComposerWrapper().compose(reportLines));
            } catch (IllegalStateException ignored) {
                // Fall back to the displayed lines.
                text = DocumentPreviewText.of(reportLines);
            }
            // The same period text goes into both the subject and the attachment file name.
            String period = displayFormat.format(calFrom.getTime()) + " - " + displayFormat.format(calTo.getTime());
            String subject = "Periodično poročilo " + period;
            String html = DocumentHtml.of(subject, text);
            DocumentMail.open(this, subject, text, html,
                    DocumentMail.fileName("Periodicno_porocilo_" + period),
                    MailRecipients.split(ZObracunMailSettings.recipients()));
        } else {
            Utility.showWarningDialog(this, "Najprej pripravite poročilo.");
        }
    }

    private void printReport() {
        // Does nothing until a report has been generated.
        if (reportLines == null || reportLines.isEmpty()) {
            return;
        }

        PrintImmediatelyOrDelay_Switch printer = new PrintImmediatelyOrDelay_Switch(true, this, () -> {});
        // Sends the same lines that are shown in the list.
        printer.Go(reportLines);
    }
}
