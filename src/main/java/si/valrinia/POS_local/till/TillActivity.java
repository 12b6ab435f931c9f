package si.valrinia.POS_local.till;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEventConsumer;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationRetry;
import si.valrinia.POS_local.barcode_scanning.BarcodeInput;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncEvent;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncWatcher;
import si.valrinia.POS_local.valrinia_sync.MizeApplier;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.BundlePricer;
import si.valrinia.POS_local.pricing.LinePricer;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.overflow.TillOverflow;
import si.valrinia.POS_local.till.overflow.TillSidePanel;

/**
 * The shell of the till.
 * <p>One order, every screen on the shared {@link ITableCursor}.</p>
 *
 * <p>The screens are the fragments of a horizontal pager. This Activity owns
 * the collaborators every fragment leans on: the table cursor (one instance
 * per table), the barcode scanner, and the event bus subscriptions.</p>
 */
public class TillActivity extends AppCompatActivity
        implements TillNavBar.OnScreenSelected, IDataAccessorCaller {

    private static final String TAG = "TillActivity";

    /** The name of the enum constant of the screen that was on show, kept
     *  across recreation. */
    private static final String STATE_CURRENT_SCREEN = "till_current_screen";

    /** Boolean {@linkplain Intent} extra. True asks for the order list on the
     *  way in; see {@link #openOnSeznam(Context)}. */
    private static final String EXTRA_OPEN_SEZNAM = "till_open_seznam";

    /** The screen on show. */
    private TillScreen current;

    private TillNavBar navBar;

    /** The side menu, created on first toggle and reused. */
    private TillSidePanel menuPanel;

    private ViewPager2 pager;

    /** Owns the pages, which change with {@link TillScreen#visible()}. */
    private TillPagerAdapter pagerAdapter;

    private BarcodeInput barcode;

    /** One order cursor per table that has been opened this resume, so several
     *  screens showing the same mize share it. */
    private final HashMap<Integer, ITableCursor> cursorCache = new HashMap<>();

    /** Set by a new intent and applied on the next resume. */
    private boolean seznamRequested = false;

    /** The {@link TouchscreenSifrantStore#revision()} the screens were last
     *  refreshed for. {@code -1} forces the first refresh. */
    private int drawnAtRevision = -1;

    /** True while the current touch began on the no-swipe strip. */
    private boolean swipeStartedOnAStrip = false;

    /** Opens straight onto the order list instead of wherever the till last
     *  left off. */
    public static Intent openOnSeznam(Context from) {
        Intent intent = new Intent(from, TillActivity.class);
        // SINGLE_TOP hands a till already on top of the task this intent through onNewIntent
        // instead of creating a second one. CLEAR_TOP finishes whatever sits above a running till.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_OPEN_SEZNAM, true);
        return intent;
    }

    /** Opens the side menu, or closes it when already open, rotating the
     *  hamburger with it. */
    public void toggleMenu(View hamburger, TillOverflow.Host host) {
        if (menuPanel == null) {
            menuPanel = new TillSidePanel(this, host);
            FrameLayout root = findViewById(R.id.till_root);
            root.addView(menuPanel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The host is handed over again on every toggle.
        menuPanel.setHost(host);
        // The listener is replaced on every toggle, so only the hamburger passed in last is
        // rotated.
        menuPanel.setOnOpenChanged(open -> {
            hamburger.setContentDescription(
                    open ? "Zapri meni" : "Odpri meni");
            // 90° while open, back to 0° when closed.
            hamburger.animate()
                    .rotation(open ? 90f : 0f)
                    .setDuration(420)
                    .setInterpolator(PathInterpolatorCompat.create(
                            0.22f, 0.61f, 0.36f, 1f))
                    .start();
        });
        // The panel starts below the pager's top and the header.
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) menuPanel.getLayoutParams();
        // Before setupPager has run, the pager is null and only the header height is used.
        params.topMargin = (pager == null ? 0 : pager.getTop())
                + TillHeader.heightPx(this);
        menuPanel.setLayoutParams(params);
        menuPanel.toggle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the till goes back to the entry screen.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) return;

        setContentView(R.layout.activity_till);
        // The first table is enforced before the accessor is created and before any cursor is
        // read.
        keepToFirstTableWithoutMize();

        // Reports back through onDataAccessorInstantiationCompleted().
        new BiroboxDataAccessor(GPersistentApiKey.Get(), this);

        current = restoreScreen(savedInstanceState);

        // A fresh launch names the screen to open on; a recreation restores the
        // one it left, which the launch intent must not overrule.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra(EXTRA_OPEN_SEZNAM, false)
                && TillScreen.visible().contains(TillScreen.SEZNAM)) {
            current = TillScreen.SEZNAM;
        }

        setupPager();
        renderNavBar();
        // True only on a fresh launch, so a rotation does not pop the explanation up again.
        showDeactivation(savedInstanceState == null);

        FrameLayout previewParent = findViewById(R.id.till_barcode_scanner_parent);
        barcode = new BarcodeInput(this, previewParent, R.id.till_barcode_gun,
                this::onScanned);
        // The camera preview is only allowed on the order list.
        barcode.setPreviewAllowed(current == TillScreen.SEZNAM);
        barcode.onCreate();
    }

    /**
     * Shows the deactivation banner when the licence is not active. The
     * explanation opens by itself, and is logged, only on first creation.
     */
    private void showDeactivation(boolean firstOpening) {
        if (Licence.isActive()) return;
        TextView banner = findViewById(R.id.till_deactivated_banner);
        banner.setText("Blagajna je deaktivirana");
        banner.setVisibility(View.VISIBLE);
        banner.setOnClickListener(view -> DeactivatedTill.explain(this));
        if (firstOpening) {
            DeactivatedTill.explain(this);
            EventLog.deactivatedTillEntered();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString(STATE_CURRENT_SCREEN, current.name());
        }
    }

    /** Falls back to the default screen when the saved name is missing, no
     *  longer a {@link TillScreen}, or not visible. */
    private TillScreen restoreScreen(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(STATE_CURRENT_SCREEN);
            if (saved != null) {
                try {
                    TillScreen screen = TillScreen.valueOf(saved);
                    if (TillScreen.visible().contains(screen)) return screen;
                } catch (IllegalArgumentException stale) {
                    // Not a TillScreen constant.
                }
            }
        }
        return TillScreen.defaultScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events arrive only while the till
        // is visible. The calls stay paired, and EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);
        FiscalizationRetry.startWatching(this);
        ValriniaSyncWatcher.startWatching();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        FiscalizationRetry.stopWatching(this);
        ValriniaSyncWatcher.stopWatching();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session is checked on every return to the till, not only on creation.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) return;

        // Settings may have hidden the screen that was on show.
        if (!TillScreen.visible().contains(current)) {
            // If this screen is hidden too, nothing moves here, and renderNavBar below picks the
            // first visible screen.
            showScreen(TillScreen.ISKANJE);
        }
        renderNavBar();
        keepToFirstTableWithoutMize();
        // Cursors are rebuilt from scratch after each resume, so changes made while the till was
        // away are read fresh.
        for (ITableCursor cached : cursorCache.values()) cached.flush();
        cursorCache.clear();
        // Every screen counts as stale again, and redraws on its next settle. The current one is
        // redrawn at once only when the touchscreen sifrant revision has moved.
        invalidateDrawnScreens();
        if (drawnAtRevision != TouchscreenSifrantStore.revision()) {
            drawnAtRevision = TouchscreenSifrantStore.revision();
            refreshCurrentScreen();
        }

        if (seznamRequested) {
            seznamRequested = false;
            // Runs after renderNavBar, so the pages already match the visible screens when SEZNAM
            // is looked up.
            openSeznamNow();
        }

        if (barcode != null) barcode.onResume();
        if (EllyPos.activeInstance != null) EllyPos.activeInstance.onActivityResume();
    }

    /**
     * A launch intent reaching a running till bypasses {@link #onCreate}. The
     * order-list request is remembered here and carried out in
     * {@link #onResume}.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see this intent rather than the launch one.
        setIntent(intent);
        seznamRequested = intent.getBooleanExtra(EXTRA_OPEN_SEZNAM, false);
    }

    private void openSeznamNow() {
        // -1 when the adapter is missing or SEZNAM is hidden. The pager then stays where it is,
        // and current is left unchanged.
        int index = pagerAdapter == null ? -1
                : pagerAdapter.positionOf(TillScreen.SEZNAM);
        if (index >= 0) pager.setCurrentItem(index, false);
        if (navBar != null) navBar.setSelected(current);
        if (barcode != null) {
            barcode.setPreviewAllowed(current == TillScreen.SEZNAM);
        }
        refreshCurrentScreen();
    }

    /** Publishes the accessor once it is ready. */
    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor dataAccessor) {
        DataAccessorSingleton.setInstance(dataAccessor);
    }

    /** Applies the table data carried by a sync event. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValriniaSyncEvent(ValriniaSyncEvent event) {
        MizeApplier.apply(this, event);
    }

    /** Consumes FiscalizationEvents posted by the background service. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFiscalizationEvent(FiscalizationEvent event) {
        Log.d(TAG, "FiscalizationEvent received");
        new FiscalizationEventConsumer(this).CunsumeEvent(event);
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first.
        if (menuPanel != null && menuPanel.isOpen()) {
            menuPanel.close();
            return;
        }
        // Otherwise ask before going back to the entry screen.
        new BiroboxAlertDialogPrompt().show(this, "Ali se želite vrniti na vpisno okno?",
                "", "", "", new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Intent intent = new Intent(TillActivity.this, EntryActivity.class);
                        // Clears the task, so going back from the entry screen does not return to
                        // this till.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return null;
                    }
                });
    }

    /** Handles the buyer chosen in {@link BuyersActivity}. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result code of 1 is handled. Any other result leaves the order untouched and
        // skips the refresh.
        if (requestCode == BuyersActivity.EXTRA_RESULT_CODE
                && resultCode == 1) {
            try {
                // A missing result intent is treated like -1 and clears the buyer.
                int buyerIndex = data == null ? -1 :
                        data.getIntExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, -1);
                // -1 clears the buyer from the order.
                if (buyerIndex == -1) {
                    GGlobals.SetBuyerNull(getCursor());
                } else {
                    GGlobals.SetBuyer(getCursor(), buyerIndex);
                }
                // The buyer may change line prices: reprice every line, then
                // rebalance the bundles.
                LinePricer.repriceForBuyer(getCursor());
                BundlePricer.rebalance(getCursor());
            } catch (Exception ex) {
                showFailure("Partnerja ni bilo mogoče dodati na naročilo.", ex);
            }
            // Either way the drawn screens are redrawn.
            refreshCurrentScreen();
        }
    }

    // ------------------------------------------------------------------
    // Screens
    // ------------------------------------------------------------------

    private void setupPager() {
        pager = findViewById(R.id.till_content);
        pagerAdapter = new TillPagerAdapter(this, TillScreen.visible());
        pager.setAdapter(pagerAdapter);
        // Keep every screen resident.
        pager.setOffscreenPageLimit(TillScreen.values().length - 1);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                TillScreen screen = pagerAdapter.screenAt(position);
                // Null when the position lies outside the current pages.
                if (screen == null) return;
                current = screen;
                if (navBar != null) navBar.setSelected(screen);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only once the pager has come to rest.
                if (state == ViewPager2.SCROLL_STATE_IDLE) onSettled();
            }
        });
        int position = pagerAdapter.positionOf(current);
        if (position >= 0) pager.setCurrentItem(position, false);
        // First layout has not happened yet: post() runs after it.
        pager.post(this::onSettled);
    }

    /**
     * The page that came to rest is redrawn if stale, and the camera preview
     * is allowed only on the order list.
     */
    private void onSettled() {
        // Can run from the posted call before setupPager has finished, or after the activity was
        // redirected.
        if (pager == null || pagerAdapter == null) return;
        TillScreen screen = pagerAdapter.screenAt(pager.getCurrentItem());
        if (screen == null) return;
        redrawIfStale(screen);
        if (barcode != null) {
            barcode.setPreviewAllowed(screen == TillScreen.SEZNAM);
        }
    }

    /**
     * Lets the page redraw itself when the order has changed since it was last
     * drawn.
     */
    private void redrawIfStale(TillScreen screen) {
        String fingerprint = orderFingerprint();
        // A null fingerprint never matches, so an unreadable order always redraws the page.
        if (fingerprint != null && fingerprint.equals(drawnAt.get(screen))) return;

        TillFragment fragment = fragmentFor(screen);
        if (fragment == null) return;
        fragment.onTillDataChanged();
        drawnAt.put(screen, fingerprint);
    }

    /** Table, total quantity and sum of the current order; null when it cannot
     *  be read. */
    private String orderFingerprint() {
        try {
            ITableCursor cursor = getCursor();
            if (cursor == null) return null;
            // Table 3 holding 5 pieces worth 12.5 gives "3/5/12.5". An edit that leaves all three
            // values unchanged does not count as a change.
            return cursor.getTableIndex() + "/"
                    + TillOrder.totalQuantity(cursor) + "/"
                    + cursor.getSumOfArticlesOnOrderList();
        } catch (Exception same) {
            android.util.Log.w(TAG, "Order fingerprint could not be read", same);
            return null;
        }
    }

    /** The order fingerprint each screen was last drawn from. */
    private final HashMap<TillScreen, String> drawnAt = new HashMap<>();

    /** Marks every screen as needing a redraw. */
    private void invalidateDrawnScreens() {
        drawnAt.clear();
    }

    /** Null when the screen's fragment does not exist. */
    private TillFragment fragmentFor(TillScreen screen) {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("f" + screen.ordinal());
        // Null both when the fragment is not created yet and when it is not a TillFragment.
        return fragment instanceof TillFragment ? (TillFragment) fragment : null;
    }

    private void renderNavBar() {
        List<TillScreen> screens = TillScreen.visible();
        if (!screens.contains(current)) {
            // The setting that hid the screen may have just been switched on.
            current = screens.isEmpty() ? TillScreen.ISKANJE : screens.get(0);
        }
        // When the pages changed, return to the current screen.
        if (pagerAdapter != null && pagerAdapter.setPages(screens)) {
            int position = pagerAdapter.positionOf(current);
            if (position >= 0) pager.setCurrentItem(position, false);
        }
        LinearLayoutCompat dock = findViewById(R.id.till_nav_dock);
        // The nav bar is rebuilt each time, because the set of visible screens may have changed.
        dock.removeAllViews();
        navBar = new TillNavBar(this, screens, current, this);
        dock.addView(navBar);
    }

    @Override
    public void onTillScreenSelected(TillScreen screen) {
        showScreen(screen);
    }

    /** Swipe and card tap converge here. */
    public void showScreen(TillScreen screen) {
        try {
            if (pager == null || pagerAdapter == null) {
                // Too early for the pager: only remember the screen.
                current = screen;
                return;
            }
            int position = pagerAdapter.positionOf(screen);
            // A screen that is not among the pages is ignored.
            if (position < 0) return;
            // current and the nav bar follow through onPageSelected, not here.
            pager.setCurrentItem(position, true);
        } catch (Exception ex) {
            showFailure("Zaslona " + screen.label() + " ni bilo mogoče odpreti.", ex);
        }
    }

    /** Redraws the current screen and marks every other one stale. */
    public void refreshCurrentScreen() {
        invalidateDrawnScreens();
        TillFragment fragment = fragmentFor(current);
        if (fragment != null) fragment.onTillDataChanged();
        // Records the fingerprint, so the settle that follows does not redraw this screen a second
        // time.
        drawnAt.put(current, orderFingerprint());
    }

    /**
     * Turns off pager swiping for a gesture that starts on the no-swipe strip,
     * and turns it back on when the gesture ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The strip check is made only at the start of the gesture and holds until it ends.
        if (action == MotionEvent.ACTION_DOWN) {
            swipeStartedOnAStrip = startedOnHorizontalStrip(ev);
            if (pager != null && swipeStartedOnAStrip) {
                pager.setUserInputEnabled(false);
            }
        }
        // The pager is re-enabled only after UP or CANCEL has been delivered to the views, so the
        // gesture never turns into a swipe halfway through.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swipeStartedOnAStrip = false;
            // Restored after the whole gesture has been delivered.
            if (pager != null) pager.setUserInputEnabled(true);
        }
        return handled;
    }

    /** Whether the touch started inside the shown no-swipe strip. */
    private boolean startedOnHorizontalStrip(MotionEvent ev) {
        View strip = findViewById(R.id.till_no_swipe);
        if (strip == null || !strip.isShown()) return false;
        int[] at = new int[2];
        strip.getLocationOnScreen(at);
        // Raw coordinates and getLocationOnScreen are both in screen space. All four edges count
        // as inside.
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= at[0] && x <= at[0] + strip.getWidth()
                && y >= at[1] && y <= at[1] + strip.getHeight();
    }

    public BarcodeInput barcode() {
        return barcode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcode != null) barcode.onPause();
    }

    @Override
    protected void onDestroy() {
        // The scanner is released before the activity itself is torn down.
        if (barcode != null) barcode.onDestroy();
        super.onDestroy();
    }

    /** Hands the permission result to the barcode scanner. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (barcode != null) barcode.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Adds a scanned code to the order. When that fails, the code is named in
     * the failure dialog and the screen is not refreshed.
     */
    private void onScanned(String input) {
        try {
            TillOrder.add(getCursor(), input);
        } catch (Exception notInSifrant) {
            // The code is shown trimmed. A null or blank scan is shown as a placeholder.
            String code = input == null || input.trim().isEmpty()
                    ? "(prazna koda)" : input.trim();
            showFailure("Artikla " + code + " ni v sifrantu artiklov.", notInSifrant);
            // A failed scan leaves the screens as they were.
            return;
        }
        refreshCurrentScreen();
    }

    // ------------------------------------------------------------------
    // Shared collaborators for the fragments
    // ------------------------------------------------------------------

    /** The order cursor of the current table. */
    public ITableCursor getCursor() throws Exception {
        return getCursor(GPersistentCurrentTable.Get());
    }

    /** The order cursor of {@code tableIndex}, created once and then shared. */
    public ITableCursor getCursor(int tableIndex) throws Exception {
        ITableCursor cursor = cursorCache.get(tableIndex);
        if (cursor == null) {
            // If the factory throws, nothing is cached, and the next call tries again.
            cursor = GGlobals.tableCursorFactoryCreate(tableIndex);
            cursorCache.put(tableIndex, cursor);
        }
        return cursor;
    }

    /** Selects the table, then opens the default screen for an empty table and
     *  the order list for one already holding lines. */
    public void setActiveTable(int tableIndex) {
        GPersistentCurrentTable.Set(tableIndex);
        // A table that cannot be read counts as not empty, so it opens on the order list.
        TillScreen target = isTableEmpty(tableIndex)
                ? TillScreen.defaultScreen() : TillScreen.SEZNAM;
        // The pager does not move onto the screen already on show, so that screen is redrawn here.
        if (target == current) refreshCurrentScreen();
        showScreen(target);
    }

    /** With {@link TillSettings#hideMize()} on, the till always uses the
     *  first table. */
    private void keepToFirstTableWithoutMize() {
        if (TillSettings.hideMize()
                && GPersistentCurrentTable.Get() != 0) {
            GPersistentCurrentTable.Set(0);
        }
    }

    /** Selects the table without changing the screen. */
    public void switchTable(int tableIndex) {
        GPersistentCurrentTable.Set(tableIndex);
        refreshCurrentScreen();
    }

    private boolean isTableEmpty(int tableIndex) {
        try {
            return getCursor(tableIndex).getOrderList().size() == 0;
        } catch (Exception ex) {
            android.util.Log.e(TAG, "Narocila mize " + tableIndex
                    + " ni bilo mogoce prebrati.", ex);
            // A read failure is only logged. The caller sees it as a table with lines.
            return false;
        }
    }

    /** Logs the failure and shows it, with the cause's message, in a dialog. */
    public void showFailure(String message, Exception cause) {
        Log.e(TAG, message, cause);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Napaka")
                .setMessage(cause == null ? message
                        : message + "\n\n" + cause.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
