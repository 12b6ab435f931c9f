package si.valrinia.POS_local.kiosk;

/**
 * Pure arithmetic behind the kiosk's category screen.
 */
final class KioskLayout {

    /** Never fewer than this, whether the tiles fit or not. */
    static final int MIN_COLUMNS = 2;

    /** Width per article column, in dp. */
    static final int ARTICLE_CARD_DP = 260;

    /** The rail side's share of the screen width. */
    static final float RAIL_SHARE = 0.23f;

    /** Cart list's share of the rail. */
    static final float CART_LIST_SHARE = 0.30f;

    private KioskLayout() {}

    /** How many article columns fit a content width given in dp. */
    static int columns(int contentWidthDp) {
        // Integer division rounds down; 700 dp gives 2 and 1100 dp gives 4.
        return Math.max(MIN_COLUMNS, contentWidthDp / ARTICLE_CARD_DP);
    }

    /** Width of the article grid in dp: the screen width minus the rail's share. */
    static int gridWidthDp(int screenWidthDp) {
        // 1280 dp gives 1280 x 0.77 = 985.6, which rounds to 986.
        return Math.round(screenWidthDp * (1f - RAIL_SHARE));
    }
}
