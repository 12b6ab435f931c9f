/*
 * Shows a dialog with a single-choice list of radio rows, each a label with an optional smaller
 * detail line underneath, plus a cancel and a confirm button. The selected index is kept in a
 * one-element array that is shared by the item-click listener, RowsAdapter and the confirm action.
 * A row click updates that index and redraws the list, and confirm passes the index to Chosen. The
 * list's height is capped at a fraction of the screen, so long option lists scroll inside the
 * dialog.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.sifranti.DialogButtons;

public final class ChoiceDialog {

    /** Največji delež višine zaslona, ki ga sme zasesti seznam. */
    private static final float MAX_HEIGHT_OF_SCREEN = 0.55f;

    private ChoiceDialog() {
    }

    public static void show(final Activity activity, String title, final String[] labels,
            final String[] details, final String confirmButtonLabel, final Chosen chosen) {
        // The index lives in an array so the lambdas and the adapter can share and change it. It
        // starts at 0, so the first row is preselected and confirming without touching the list
        // reports index 0.
        final int[] selected = {0};

        RowsAdapter adapter = new RowsAdapter(activity, labels, details, selected);

        ListView list = new ListView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Limits the list to maxHeight with AT_MOST. For example, a screen 1920 px tall
                // gives (int)(1920 * 0.55) = 1056 px; a shorter list still wraps its content.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight(getContext()), MeasureSpec.AT_MOST));
            }
        };
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stores the tapped row and calls notifyDataSetChanged so that getView redraws every radio
        // against the new index.
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected[0] = position;
            adapter.notifyDataSetChanged();
        });

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);

        // The dialog is created before the button row is added, because both Runnables need a
        // reference to it. The row is added to content, which already belongs to the dialog, so it
        // appears below the list.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(heading(activity, title))
                .setView(content)
                .setCancelable(true)
                .create();

        // "Prekliči" only dismisses the dialog and never calls chosen. Because the dialog is
        // cancelable, dismissing it with back or an outside tap does not call chosen either.
        content.addView(DialogButtons.createRow(activity, "Prekliči", new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, confirmButtonLabel, new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before the callback runs, so the callback may open
                // another dialog.
                dialog.dismiss();
                chosen.chosen(selected[0]);
            }
        }));

        dialog.show();
    }

    private static TextView heading(Context context, String title) {
        TextView t = new TextView(context);
        t.setText(title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(ContextCompat.getColor(context, R.color.tina_washedblack));
        t.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 4));
        return t;
    }

    private static int maxHeight(Context context) {
        return (int) (context.getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_OF_SCREEN);
    }

    /**
     * Converts dp to pixels at the screen density and truncates the result to an int.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The adapter reads the shared selected array on every getView call, so it reflects the
     * current choice without keeping its own copy. labels sets the row count; details may be null,
     * and when it is not null it must have at least labels.length entries.
     */
    private static class RowsAdapter extends BaseAdapter {
        private final Context context;
        private final String[] labels;
        private final String[] details;
        private final int[] selected;

        RowsAdapter(Context context, String[] labels, String[] details, int[] selected) {
            this.context = context;
            this.labels = labels;
            this.details = details;
            this.selected = selected;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call, and convertView is never used.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));

            RadioButton radio = new RadioButton(context);
            radio.setChecked(position == selected[0]);
            // The radio button is neither clickable nor focusable, so taps reach the ListView's
            // item click listener and the check state depends only on selected[0].
            radio.setClickable(false);
            radio.setFocusable(false);
            // The first matching state set wins, so checked radios get tina_blue, and the empty
            // set catches every other state with tina_middlegrey.
            CompoundButtonCompat.setButtonTintList(radio, new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, new int[]{}},
                    new int[]{ContextCompat.getColor(context, R.color.tina_blue),
                            ContextCompat.getColor(context, R.color.tina_middlegrey)}));
            row.addView(radio);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column all of the row's width that the radio
            // button leaves.
            texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            texts.setPadding(dp(context, 8), 0, 0, 0);

            TextView label = new TextView(context);
            label.setText(labels[position]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setTextColor(ContextCompat.getColor(context, R.color.tina_washedblack));
            texts.addView(label);

            // A missing details array, or a null or empty entry, leaves the row with only its
            // label.
            String under = details == null ? null : details[position];
            if (under != null && !under.isEmpty()) {
                TextView detail = new TextView(context);
                detail.setText(under);
                detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                detail.setTextColor(ContextCompat.getColor(context, R.color.tina_middlegrey));
                detail.setPadding(0, dp(context, 3), 0, 0);
                texts.addView(detail);
            }
            row.addView(texts);
            return row;
        }
    }

    public interface Chosen {
        void chosen(int index);
    }
}
