package si.valrinia.POS_local.till.overflow;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import si.valrinia.POS_local.till.TillActivity;

/** The till's side menu: a panel sliding in from the start edge over a dimmed till. */
public class TillSidePanel extends FrameLayout {

    /** Told when the panel opens or closes. */
    public interface OnOpenChanged {
        void onOpenChanged(boolean open);
    }

    private static final int INK = Color.parseColor("#13182F");
    private static final int DIVIDER = Color.parseColor("#C2CAE8");

    private final LinearLayout panel;
    private TillOverflow.Host host;
    private OnOpenChanged onOpenChanged;
    private boolean open = false;

    public TillSidePanel(TillActivity till, TillOverflow.Host host) {
        super(till);
        this.host = host;
        setVisibility(GONE);
        setBackgroundColor(Color.parseColor("#66000000"));
        // A tap beside the panel closes it.
        setOnClickListener(v -> close());

        panel = new LinearLayout(till);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        for (TillOverflow.Entry entry : TillOverflow.entries()) {
            panel.addView(item(entry));
        }
        ScrollView scroller = new ScrollView(till);
        scroller.addView(panel);
        LayoutParams lp = new LayoutParams(dp(280), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START;
        addView(scroller, lp);
    }

    private View item(TillOverflow.Entry entry) {
        TextView item = new TextView(getContext());
        item.setText(entry.label);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        item.setTextColor(INK);
        item.setTypeface(null, Typeface.BOLD);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(20), 0, dp(20), 0);
        item.setMinHeight(dp(56));
        item.setOnClickListener(v -> {
            close();
            if (host != null) entry.open.accept(host.activity());
        });
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(item, new LinearLayout.LayoutParams(-1, -2));
        View line = new View(getContext());
        line.setBackgroundColor(DIVIDER);
        wrap.addView(line, new LinearLayout.LayoutParams(-1, 1));
        return wrap;
    }

    public void setHost(TillOverflow.Host host) {
        this.host = host;
    }

    public void setOnOpenChanged(OnOpenChanged listener) {
        this.onOpenChanged = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle() {
        setOpen(!open);
    }

    public void close() {
        if (open) setOpen(false);
    }

    private void setOpen(boolean open) {
        this.open = open;
        setVisibility(open ? VISIBLE : GONE);
        if (open) bringToFront();
        if (onOpenChanged != null) onOpenChanged.onOpenChanged(open);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
