package si.valrinia.POS_local.sifranti;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

/**
 * A plain {@link ScrollView} whose height is capped at a fixed share of the
 * screen height, no matter how tall the parent layout wants it to be.
 *
 * A {@code ScrollView} alone does not limit itself: put a long table in one and it
 * grows enough to show every row. This overrides the measurement of the ScrollView
 * itself so that it reports at most the given fraction of the screen height.
 */
public class CappedScrollView extends ScrollView {

    /** Default share of the screen height the view may take. */
    public static final float DEFAULT_HEIGHT_FRACTION = 0.55f;

    private final int maxHeightPx;

    public CappedScrollView(Activity activity) {
        this(activity, DEFAULT_HEIGHT_FRACTION);
    }

    public CappedScrollView(Activity activity, float heightFraction) {
        super(activity);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Computed once from the pixel height at construction. Example: 1920 px × 0.55 = 1056 px.
        maxHeightPx = (int) (metrics.heightPixels * heightFraction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Never claim more than the cap; shorter content takes only what it needs.
        int atMostHeight = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, atMostHeight);
    }
}
