package si.valrinia.POS_local.kiosk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * The screen behind "Naroči": the guest pays cash at the counter, or by card at the terminal when the
 * kiosk takes cards. Either way the order ends on {@link KioskDoneActivity}.
 *
 * A cash order is sent and its confirmation printed. A card order runs {@link KioskCardPayment}: once
 * the card is accepted the screen only waits for the receipt. A card payment that fails or is cancelled
 * leaves the guest here to choose again.
 */
public class KioskPaymentActivity extends KioskScreen {

    private LinearLayout choices;
    private TextView status;

    /** A cash order is being sent or its confirmation printed. */
    private boolean sending;

    /** The card was accepted; the order is being issued and printed. */
    private boolean paid;

    /**
     * Not while an order is under way, nor while the terminal dialog waits for the card.
     */
    @Override
    protected boolean timesOut() {
        return !busy();
    }

    private boolean busy() {
        return sending || paid || EllyPos.activeInstance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(KioskUi.BACKGROUND);
        int padding = KioskUi.dp(this, 56);
        root.setPadding(padding, padding, padding, padding);

        root.addView(centered(KioskUi.text(this, "Kako boste plačali?", 48, KioskUi.TEXT, true)), wide(0));
        root.addView(centered(KioskUi.text(this, "Skupaj " + KioskUi.money(KioskCart.total()), 36,
                KioskUi.TEXT, true)), wide(24));

        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        root.addView(choices, wide(48));

        TextView cash = KioskUi.primaryButton(this, "Gotovina na blagajni");
        cash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        cash.setMinHeight(KioskUi.dp(this, 120));
        cash.setOnClickListener(v -> payCash());
        choices.addView(cash, wide(0));

        if (KioskCardPayment.isAvailable()) {
            TextView card = KioskUi.finishButton(this, "Kartica");
            card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            card.setMinHeight(KioskUi.dp(this, 120));
            card.setOnClickListener(v -> payCard());
            choices.addView(card, wide(24));
        }

        TextView back = KioskUi.secondaryButton(this, "Nazaj");
        back.setOnClickListener(v -> {
            if (!busy()) finish();
        });
        choices.addView(back, wide(40));

        status = centered(KioskUi.text(this, "", 34, KioskUi.TEXT, true));
        status.setVisibility(View.GONE);
        root.addView(status, wide(48));

        setContentView(root);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back returns to the menu, but not while an order is under way.
                if (!busy()) finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The terminal dialog asks the gateway at once when the screen comes back.
        if (EllyPos.activeInstance != null) EllyPos.activeInstance.onActivityResume();
    }

    private void payCash() {
        if (busy()) return;
        sending = true;

        KioskCashOrder.send(this, new KioskCashOrder.Listener() {
            @Override
            public void onSent(int number, OrderViewModel order) {
                showStatus("Tiskam potrdilo ...");
                printConfirmation(number, order);
            }

            @Override
            public void onFailed(Exception failure) {
                sending = false;
                Utility.showWarningDialog(KioskPaymentActivity.this,
                        "Naročila ni bilo mogoče poslati: " + KioskPrinting.reason(failure));
            }
        });
    }

    /** Prints the cash order's confirmation, which the guest shows at the counter. */
    private void printConfirmation(int number, OrderViewModel order) {
        if (!PrinterAvailability.isReady()) {
            done(KioskDoneActivity.forCash(this, number, "Tiskalnik ni izbran (Nastavitve > Tiskalniki)."));
            return;
        }

        final ArrayList<String> lines;
        try {
            lines = KioskConfirmation.forOrder(number, order, false, true);
        } catch (Exception problem) {
            done(KioskDoneActivity.forCash(this, number, KioskPrinting.reason(problem)));
            return;
        }

        BackgroundPrint.go(this, lines, () -> done(KioskDoneActivity.forCash(this, number, null)),
                (problem) -> done(KioskDoneActivity.forCash(this, number, KioskPrinting.reason(problem))));
    }

    private void payCard() {
        if (busy()) return;

        KioskCardPayment payment = new KioskCardPayment(this, new KioskCardPayment.Listener() {
            @Override
            public void onPaid() {
                paid = true;
                showStatus("Plačilo je sprejeto.\nIzdajam račun ...");
            }

            @Override
            public void onDone(int number, String roomForPrinter, String notice) {
                done(KioskDoneActivity.forCard(KioskPaymentActivity.this, number, roomForPrinter, notice));
            }
        });

        try {
            payment.start();
        } catch (Exception problem) {
            Utility.showWarningDialog(this, "Plačilo s kartico ni mogoče: " + KioskPrinting.reason(problem));
        }
    }

    private void showStatus(String text) {
        choices.setVisibility(View.GONE);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    private void done(Intent next) {
        if (isFinishing()) return;
        startActivity(next);
        finish();
    }

    private static TextView centered(TextView view) {
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private LinearLayout.LayoutParams wide(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = KioskUi.dp(this, topDp);
        return params;
    }
}
