package si.valrinia.POS_local.common.cards;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ScreenHeader;

/**
 * Scaffold for a screen that lists bordered cards: a {@link ScreenHeader} plus a column,
 * with each card read from {@link #cards()} and populated by {@link CardMenuList}.
 */
public abstract class CardMenuActivity extends AppCompatActivity {

    private CardMenuList list;
    private ViewGroup column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_menu);
        ScreenHeader.bind(this, screenTitle());

        column = findViewById(R.id.ll_card_menu);
        list = new CardMenuList(column);
        // cards() runs inside this onCreate. State a subclass sets up after its own super.onCreate
        // call is not ready yet at this point.
        list.build(cards());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are re-read on every resume, so values changed on other screens show when the user
        // returns.
        refresh();
    }

    /** Call after changing a value the cards display. */
    public void refresh() {
        // list is null until onCreate has run.
        if (list != null) list.rebind();
    }

    /**
     * Rebuilds the cards asynchronously, after the current event has been handled.
     */
    public void rebuild() {
        if (column == null) return;
        // Posting defers the rebuild. This keeps it from removing the row whose click listener is
        // still running.
        column.post(new Runnable() {
            @Override
            public void run() {
                list.build(cards());
            }
        });
    }

    /** Header text. */
    protected abstract String screenTitle();

    /** The cards to show; read again on every rebuild. */
    protected abstract List<CardItem> cards();
}
