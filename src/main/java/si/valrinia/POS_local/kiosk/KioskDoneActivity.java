/*
 * Shows the final order screen. It builds a centered vertical layout from the intent extras: a
 * thank-you line, the order number, an instruction, an optional print notice with problem details,
 * and a full-width "Končano" button. forCash and forCard pack the extras through intent(), and
 * onCreate reads them back. The button, the back gesture and a delayed handler post all call
 * KioskActivity.backToStart. The post is armed in onResume and cleared in onPause, and timesOut
 * returns false to the base screen.
 */
package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

/**
 * The last screen of an order: the order number, and (for a paying customer) a
 * reminder to go pay.
 *
 * It has no cancel button; tapping "Končano", the back gesture or waiting a
 * while all return to the start. If the receipt did not print, or staff is
 * needed, the cause is shown and the screen stays up longer.
 *
 * The order is final by the time this screen opens; nothing here touches
 * Valrinia.
 */
public class KioskDoneActivity extends KioskScreen {

	/**
	 * Normal wait before returning to the start: 20000 ms, or 20 s, when neither problem extra is
	 * set.
	 */
	private static final long BACK_TO_START_MS = 20000;
	// Longer when something needs an employee to look at the till.
	private static final long BACK_TO_START_WITH_PROBLEM_MS = 60000;

	private static final String EXTRA_NUMBER = "number";
	private static final String EXTRA_PAID = "paid";
	private static final String EXTRA_PRINT_PROBLEM = "print_problem";
	private static final String EXTRA_STAFF_PROBLEM = "staff_problem";

	/**
	 * Bound to the main looper so the delayed backToStart runs on the UI thread; onPause removes
	 * everything posted here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * onCreate raises this before onResume arms the timer, so the timer already sees the 60000 ms
	 * value when a problem is present.
	 */
	private long backToStartMs = BACK_TO_START_MS;

	/**
	 * Cash orders carry paid false and no staff problem, so they get "Hvala!" and the
	 * pay-at-the-till instruction.
	 */
	static Intent forCash(Context context, int number, String printProblem) {
		return intent(context, number, false, printProblem, null);
	}

	static Intent forCard(Context context, int number, String printProblem,
			String staffProblem) {
		return intent(context, number, true, printProblem, staffProblem);
	}

	private static Intent intent(Context context, int number, boolean paid,
			String printProblem, String staffProblem) {
		Intent intent = new Intent(context, KioskDoneActivity.class);
		intent.putExtra(EXTRA_NUMBER, number);
		intent.putExtra(EXTRA_PAID, paid);
		intent.putExtra(EXTRA_PRINT_PROBLEM, printProblem);
		intent.putExtra(EXTRA_STAFF_PROBLEM, staffProblem);
		return intent;
	}

	@Override
	protected boolean timesOut() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished the activity during its own onCreate, no layout is
		// built.
		if(isFinishing()) return;

		// A missing number reads as 0, and any value of 0 or below is shown as "-".
		int number= getIntent().getIntExtra(EXTRA_NUMBER, 0);
		boolean paid= getIntent().getBooleanExtra(EXTRA_PAID, false);
		String printProblem= getIntent().getStringExtra(EXTRA_PRINT_PROBLEM);
		String staffProblem= getIntent().getStringExtra(EXTRA_STAFF_PROBLEM);
		// Either problem on its own is enough to triple the wait, from 20 s to 60 s.
		if(printProblem != null || staffProblem != null) {
			backToStartMs= BACK_TO_START_WITH_PROBLEM_MS;
		}

		LinearLayout root= new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(KioskUi.BACKGROUND);
		int padding= KioskUi.dp(this, 40);
		root.setPadding(padding, padding, padding, padding);

		String thanks= paid ? "Plačano. Hvala!" : "Hvala!";
		root.addView(centered(KioskUi.text(this, thanks, 48, KioskUi.TEXT, true)));

		root.addView(centered(KioskUi.text(this, "Vaša številka naročila",
						30, KioskUi.TEXT_SECONDARY, false)),
				spaced(32));

		String numberText= number > 0 ? String.valueOf(number) : "-";
		root.addView(centered(KioskUi.text(this, numberText, 200,
						KioskUi.ACCENT, true)),
				spaced(8));

		String instruction;
		// A staff problem outranks the paid state, so a paid card order with a staff problem asks
		// the customer to show staff the receipt.
		if(staffProblem != null) {
			instruction= "Prosimo, pokažite račun osebju.";
		} else if(paid) instruction= "Počakajte na prevzem.";
		else instruction= "Plačajte na blagajni\nin povejte številko.";
		root.addView(centered(KioskUi.text(this, instruction, 34,
						KioskUi.TEXT, true)),
				spaced(24));

		// The paid flag picks which of the two wordings the print notice uses.
		if(printProblem != null) {
			String receipt= paid
					? "Računa ni bilo mogoče natisniti - zapomnite si številko."
					: "Potrdila ni bilo mogoče natisniti - zapomnite si številko.";
			root.addView(centered(KioskUi.text(this, receipt, 24,
							KioskUi.NOTICE_TEXT, false)),
					spaced(32));
		}

		// The raw problem texts follow in smaller secondary text, the staff one first and then the
		// print one.
		if(staffProblem != null) {
			root.addView(centered(KioskUi.text(this, staffProblem, 18,
							KioskUi.TEXT_SECONDARY, false)),
					spaced(16));
		}
		if(printProblem != null) {
			root.addView(centered(KioskUi.text(this, printProblem, 18,
							KioskUi.TEXT_SECONDARY, false)),
					spaced(8));
		}

		TextView ok= KioskUi.primaryButton(this, "Končano");
		LinearLayout.LayoutParams okParams= spaced(48);
		// The button is stretched to the full width, overriding the width set by spaced.
		okParams.width= LinearLayout.LayoutParams.MATCH_PARENT;
		root.addView(ok, okParams);
		ok.setOnClickListener(v -> KioskActivity.backToStart(this));

		setContentView(root);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// The back gesture means "clear the till for the next customer".
				KioskActivity.backToStart(KioskDoneActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume posts a fresh full-length delay; because onPause clears it, coming back from
		// a pause restarts the whole wait instead of stacking posts.
		handler.postDelayed(
				() -> KioskActivity.backToStart(KioskDoneActivity.this),
				backToStartMs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}

	private static TextView centered(TextView view) {
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/**
	 * Every child gets full width, wrapped height, and a top margin converted from dp through
	 * KioskUi.dp.
	 */
	private LinearLayout.LayoutParams spaced(int topDp) {
		LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin= KioskUi.dp(this, topDp);
		return params;
	}
}
