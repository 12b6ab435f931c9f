/*
 * Binds a CardItem into a row view that CardMenuList creates and may bind again on every rebind.
 * The constructor looks up the child views once, and each bind call reads all of the card's state:
 * enabled state, title, subtitle, value and chevron. It then hands off to exactly one binder for
 * the card's shape, and that binder hides the other shapes' controls and detaches their listeners.
 * Option taps bind the whole row again, while toggle and slider changes re-read only the subtitle.
 */
package si.valrinia.POS_local.common.cards;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

/**
 * Binds one bordered-card row: title, optional subtitle and value, and the control matching the
 * card's shape (toggle, option list, slider or plain action).
 */
public class CardRow {

    /**
     * Vertical padding in dp; bind converts it to pixels with the display density.
     */
    private static final int PADDING_DP = 16;
    /**
     * Used instead of PADDING_DP when the card was marked compact.
     */
    private static final int COMPACT_PADDING_DP = 8;

    private final View row;
    private final TextView title;
    private final TextView subtitle;
    private final TextView value;
    private final ImageView chevron;
    private final LinearLayout options;
    private final SwitchCompat toggle;
    private final View sliderRow;
    private final SeekBar slider;
    private final TextView sliderLow;
    private final TextView sliderHigh;

    /**
     * Views are found once here and reused by every later bind, so bind itself does no lookups.
     */
    public CardRow(View row) {
        this.row = row;
        title = row.findViewById(R.id.tv_card_title);
        subtitle = row.findViewById(R.id.tv_card_subtitle);
        value = row.findViewById(R.id.tv_card_value);
        chevron = row.findViewById(R.id.iv_card_chevron);
        options = row.findViewById(R.id.ll_card_options);
        toggle = row.findViewById(R.id.switch_card_toggle);
        sliderRow = row.findViewById(R.id.ll_card_slider);
        slider = row.findViewById(R.id.seek_card);
        sliderLow = row.findViewById(R.id.tv_card_slider_low);
        sliderHigh = row.findViewById(R.id.tv_card_slider_high);
    }

    /** Re-reads the card and re-lays the row; call again whenever the model changes. */
    public void bind(final CardItem card) {
        // Read once so the title colour, the control and its listeners all use the same enabled
        // value during this bind.
        final boolean enabled = card.readEnabled();

        title.setText(card.getTitle());
        int paddingDp = card.isCompact() ? COMPACT_PADDING_DP : PADDING_DP;
        // With density 2.0 this gives 32 px for a normal row and 16 px for a compact one; only the
        // top and bottom padding change.
        int paddingPx = Math.round(paddingDp * row.getResources().getDisplayMetrics().density);
        row.setPadding(row.getPaddingLeft(), paddingPx, row.getPaddingRight(), paddingPx);
        title.setTextColor(ContextCompat.getColor(title.getContext(),
                enabled ? R.color.tina_washedblack : R.color.tina_middlegrey));
        showSubtitle(card, card.readSubtitle());

        this.value.setText(card.getValue());
        // withValue turns null into an empty string, so getValue never returns null and the row
        // hides the value when nothing was set.
        this.value.setVisibility(card.getValue().isEmpty() ? View.GONE : View.VISIBLE);
        chevron.setVisibility(card.opensAScreen() ? View.VISIBLE : View.GONE);

        // Openers and plain actions match none of the three checks and fall through to bindAction,
        // where tapping runs the card's action.
        if (card.isToggle()) {
            bindToggle(card, enabled);
        } else if (card.isChoice()) {
            bindChoice(card, enabled);
        } else if (card.isSlider()) {
            bindSlider(card, enabled);
        } else {
            bindAction(card, enabled);
        }
        // Bound after the shape binder, so any shape of card can carry a long-press action.
        bindLongPress(card);
    }

    private void showSubtitle(CardItem card, String text) {
        // A flag is shown in red before the ordinary subtitle text.
        String alert = card.readSubtitleFlag();
        // With no flag the subtitle is plain text with no coloured span.
        if (alert.isEmpty()) {
            subtitle.setText(text);
        } else {
            SpannableStringBuilder line = new SpannableStringBuilder(alert);
            line.setSpan(new ForegroundColorSpan(ContextCompat.getColor(subtitle.getContext(),
                    R.color.tina_red)), 0, alert.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A flag "A" with subtitle "B" shows "A · B", with only "A" in red; with an empty
            // subtitle just the flag is shown.
            if (!text.isEmpty()) line.append(" \u00b7 ").append(text);
            subtitle.setText(line);
            // The text is replaced by the combined line so the visibility check below counts the
            // flag; a flag alone still shows the subtitle.
            text = line.toString();
        }
        subtitle.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        int colour = card.readSubtitleColour();
        // A colour of 0 means none was set and falls back to grey; any other value is passed to
        // getColor as a colour resource id.
        subtitle.setTextColor(ContextCompat.getColor(subtitle.getContext(),
                colour == 0 ? R.color.tina_middlegrey : colour));
    }

    private void bindToggle(final CardItem card, boolean enabled) {
        hideOptions();
        // Listeners on the hidden controls are cleared so a reused row keeps no stale callback
        // from an earlier bind.
        slider.setOnSeekBarChangeListener(null);
        sliderRow.setVisibility(View.GONE);
        toggle.setVisibility(View.VISIBLE);
        // A disabled toggle is greyed out and shown as off.
        toggle.setEnabled(enabled);
        // Removing the listener first stops setChecked from calling card.switched with the value
        // that was just read from the model.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(enabled && card.readSwitched());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                card.switched(checked);
                // The subtitle may depend on the switch, so it is re-read after every change.
                showSubtitle(card, card.readSubtitle());
            }
        });
        // Tapping anywhere on the row flips the switch.
        if (enabled) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View current) {
                    // toggle() fires the checked-change listener, so a tap on the row takes the
                    // same path as a tap on the switch.
                    toggle.toggle();
                }
            });
        } else {
            row.setOnClickListener(null);
        }
        // Set explicitly because setOnClickListener(null) leaves the row clickable, which would
        // still give a disabled row touch feedback.
        row.setClickable(enabled);
    }

    /** Attaches the card's long-press action, or clears it when there is none. */
    private void bindLongPress(CardItem card) {
        final Runnable longPress = card.getLongPress();
        if (longPress == null) {
            row.setOnLongClickListener(null);
            row.setLongClickable(false);
            return;
        }
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View current) {
                longPress.run();
                // Returning true consumes the long press, so the row's click action does not also
                // run when the finger lifts.
                return true;
            }
        });
        row.setLongClickable(true);
    }

    private void bindSlider(final CardItem card, boolean enabled) {
        // The slider itself is the control; the row is not clickable.
        row.setOnClickListener(null);
        row.setClickable(false);
        hideOptions();
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(View.GONE);

        sliderRow.setVisibility(View.VISIBLE);
        sliderLow.setText(card.getLowLabel());
        sliderHigh.setText(card.getHighLabel());

        // Detached while the range and position are set, so the previous listener and its old
        // minimum never see these changes.
        slider.setOnSeekBarChangeListener(null);
        slider.setEnabled(enabled);
        // The bar starts at zero, so the card's range is shifted by its minimum.
        final int min = card.getMin();
        // For min 1 and max 5 the bar spans 0 to 4, and a selection of 3 becomes progress 2.
        slider.setMax(card.getMax() - min);
        slider.setProgress(card.readSelection() - min);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                // Nothing is chosen until the drag ends, so the subtitle follows the thumb meanwhile.
                if (fromUser) showSubtitle(card, card.labelFor(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar view) {
                // The progress is shifted back, so progress 2 with min 1 chooses 3; the subtitle
                // is then re-read from the model.
                card.choose(min + view.getProgress());
                showSubtitle(card, card.readSubtitle());
            }
        });
    }

    private void bindChoice(final CardItem card, boolean enabled) {
        row.setOnClickListener(null);
        row.setClickable(false);
        slider.setOnSeekBarChangeListener(null);
        sliderRow.setVisibility(View.GONE);
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(View.GONE);

        options.setVisibility(View.VISIBLE);
        // Option views are rebuilt on every bind so the check mark and highlight follow the
        // current selection.
        options.removeAllViews();

        String[] labels = card.getOptions();
        int selection = card.readSelection();

        LayoutInflater inflater = LayoutInflater.from(options.getContext());
        for (int i = 0; i < labels.length; i++) {
            // A divider goes between options, never before the first one.
            if (i > 0) inflater.inflate(R.layout.item_settings_card_divider, options, true);
            View option = inflater.inflate(R.layout.item_settings_card_option, options, false);
            // Only the option whose index equals the selection is marked; a selection outside the
            // range marks none.
            bindOption(card, option, labels[i], i, i == selection, enabled);
            options.addView(option);
        }
    }

    private void bindOption(final CardItem card, View option, String label, final int index,
                            boolean selected, boolean enabled) {
        TextView text = option.findViewById(R.id.tv_card_option);
        text.setText(label);
        text.setTextColor(ContextCompat.getColor(text.getContext(),
                selected ? R.color.tina_blue : R.color.tina_washedblack));
        text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

        View check = option.findViewById(R.id.iv_card_option_check);
        // INVISIBLE rather than GONE keeps the check's space, so option labels stay aligned
        // whichever one is chosen.
        check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        if (enabled) {
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View current) {
                    card.choose(index);
                    // The whole row is bound again so the highlight moves to the new option and
                    // the subtitle and value are re-read.
                    bind(card);
                }
            });
        } else {
            option.setOnClickListener(null);
        }
        // Set explicitly because setOnClickListener(null) does not make the option unclickable.
        option.setClickable(enabled);
    }

    private void bindAction(final CardItem card, boolean enabled) {
        hideOptions();
        slider.setOnSeekBarChangeListener(null);
        sliderRow.setVisibility(View.GONE);
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(View.GONE);
        if (enabled) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View current) {
                    // Opener and action cards both run their Runnable here; the chevron is the
                    // only visual difference.
                    card.run();
                }
            });
        } else {
            row.setOnClickListener(null);
        }
        row.setClickable(enabled);
    }

    /**
     * Called by every binder except bindChoice, so no option list left over from an earlier bind
     * stays on screen.
     */
    private void hideOptions() {
        options.removeAllViews();
        options.setVisibility(View.GONE);
    }
}
