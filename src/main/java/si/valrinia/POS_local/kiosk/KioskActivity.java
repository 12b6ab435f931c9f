package si.valrinia.POS_local.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.entry.EntryActivity;

/**
 * The resting screen of the kiosk.
 *
 * The top part plays the welcome pictures; below them the guest begins an order, or is told why the
 * kiosk cannot take one. Every order returns here, and the cart is cleared whenever the screen comes back.
 *
 * Staff reach their menu by tapping the top-right corner several times and entering the operator's password.
 */
public class KioskActivity extends KioskScreen {

    /** Taps on the top-right corner that open the staff password prompt. */
    private static final int ADMIN_TAPS_NEEDED = 7;

    /** The longest pause between two taps before the count starts over. */
    private static final long ADMIN_TAP_WINDOW_MS = 2000;

    /** How long each picture stays up. */
    private static final long SLIDE_MS = 6000;

    /** How long the next picture takes to fade over the one before it. */
    private static final long FADE_MS = 1200;

    /** Two layers crossfaded by alpha; the one behind keeps the old picture until the new one is shown. */
    private final ImageView[] layers = new ImageView[2];

    private FrameLayout backdrop;
    private TextView welcome;
    private TextView start;
    private TextView unavailable;

    private int front;
    private int slide;

    /**
     * Bumped whenever the show starts or stops, and carried by every decode that might answer later,
     * so an answer only counts while nothing has changed since it was asked for.
     */
    private int generation;
    private List<File> slides = new ArrayList<>();

    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService slideLoader = Executors.newSingleThreadExecutor();

    /** Restarts the show when the welcome pictures change. */
    private final Runnable imagesChanged = this::startSlideshow;

    private int adminTaps;
    private long lastAdminTapAt;

    /**
     * Comes back to the resting screen, forgetting whatever the last guest was doing.
     *
     * @param from the activity standing at the front
     */
    static void backToStart(Activity from) {
        KioskCart.clear();

        Intent intent = new Intent(from, KioskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivity(intent);

        if (!(from instanceof KioskActivity)) {
            from.finish();
        }
    }

    @Override
    protected boolean timesOut() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(KioskUi.BACKGROUND);

        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.VERTICAL);
        root.addView(split, fill());

        backdrop = new FrameLayout(this);
        backdrop.setBackgroundColor(KioskUi.BAR);

        for (int i = 0; i < layers.length; i++) {
            layers[i] = new ImageView(this);
            layers[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            layers[i].setVisibility(View.GONE);
            backdrop.addView(layers[i], fill());
        }

        split.addView(backdrop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.6f));

        split.addView(KioskUi.rule(this),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KioskUi.dp(this, 1)));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        int side = KioskUi.dp(this, 56);
        column.setPadding(side, side, side, side);
        split.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.4f));

        welcome = KioskUi.text(this, KioskSettings.welcome(), 56, KioskUi.TEXT, true);
        welcome.setGravity(Gravity.CENTER);
        column.addView(welcome);

        start = KioskUi.primaryButton(this, "Začni naročilo");
        start.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, KioskUi.dp(this, 128));
        startParams.topMargin = KioskUi.dp(this, 40);
        column.addView(start, startParams);

        unavailable = KioskUi.text(this, "", 28, KioskUi.NOTICE_TEXT, true);
        unavailable.setGravity(Gravity.CENTER);
        int noticePad = KioskUi.dp(this, 28);
        unavailable.setPadding(noticePad, noticePad, noticePad, noticePad);
        unavailable.setBackground(KioskUi.rounded(this, KioskUi.NOTICE_FILL, KioskUi.NOTICE_TEXT));
        LinearLayout.LayoutParams unavailableParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unavailableParams.topMargin = KioskUi.dp(this, 40);
        column.addView(unavailable, unavailableParams);

        View corner = new View(this);
        int size = KioskUi.dp(this, 140);
        root.addView(corner, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        corner.setOnClickListener(v -> countAdminTap());

        setContentView(root);

        root.setOnClickListener(v -> startOrder());
        start.setOnClickListener(v -> startOrder());

        // Back does nothing on the resting screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Whatever the previous guest ordered is gone.
        KioskCart.clear();

        welcome.setText(KioskSettings.welcome());
        showAvailability();
        KioskImages.addListener(imagesChanged);
        startSlideshow();
    }

    @Override
    protected void onPause() {
        // The show stops while the screen is not visible.
        KioskImages.removeListener(imagesChanged);
        stopSlideshow();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopSlideshow();
        slideLoader.shutdownNow();
        super.onDestroy();
    }

    private void startSlideshow() {
        stopSlideshow();

        slides = KioskImages.get(this).welcome();

        if (slides.isEmpty()) {
            for (ImageView layer : layers) {
                layer.animate().cancel();
                layer.setImageDrawable(null);
                layer.setVisibility(View.GONE);
            }
            return;
        }

        slide = 0;
        showSlide(generation);
    }

    private void stopSlideshow() {
        generation++;
        slideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the picture at {@link #slide} and schedules the next one. The decode runs off the main thread;
     * a picture arriving for a show that has since restarted or stopped is not shown.
     *
     * @param forGeneration the show this was started for
     */
    private void showSlide(int forGeneration) {
        File file = slides.get(slide % slides.size());

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        KioskImages images = KioskImages.get(this);

        try {
            slideLoader.execute(() -> {
                Bitmap picture = images.decode(file, width, height);

                slideHandler.post(() -> {
                    if (forGeneration != generation) {
                        return;
                    }

                    if (picture != null) {
                        crossfadeTo(picture);
                    }

                    if (slides.size() > 1) {
                        slideHandler.postDelayed(() -> {
                            if (forGeneration != generation) {
                                return;
                            }

                            slide = (slide + 1) % slides.size();
                            showSlide(forGeneration);
                        }, SLIDE_MS);
                    }
                });
            });
        } catch (RejectedExecutionException closed) {
            // The loader has been shut down.
        }
    }

    /**
     * Brings {@code picture} over whatever is showing by fading the layer standing behind up onto it.
     *
     * @param picture the picture to show
     */
    private void crossfadeTo(Bitmap picture) {
        final ImageView old = layers[front];
        final ImageView next = layers[1 - front];

        front = 1 - front;

        old.animate().cancel();
        next.animate().cancel();

        next.setImageBitmap(picture);
        next.setAlpha(0f);
        next.setVisibility(View.VISIBLE);
        next.bringToFront();

        next.animate().alpha(1f).setDuration(FADE_MS).withEndAction(() -> {
            old.setVisibility(View.GONE);
            old.setImageDrawable(null);
        });
    }

    /**
     * A layout filling its parent, since every layer of the backdrop takes all of it.
     *
     * @return the parameters
     */
    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows the "Začni naročilo" button, or the notice saying why there is none.
     */
    private void showAvailability() {
        String problem = whyUnavailable();

        start.setVisibility(problem == null ? View.VISIBLE : View.GONE);
        unavailable.setVisibility(problem == null ? View.GONE : View.VISIBLE);
        unavailable.setText(problem == null ? "" : problem);
    }

    /**
     * States why the kiosk cannot take an order, or nothing if it can.
     *
     * @return the sentence for the guest, or null
     */
    private static String whyUnavailable() {
        if (DataAccessorSingleton.getInstance() == null) {
            return "Kiosk trenutno ne sprejema naročil.\nNi povezave z Birokratom.";
        }

        if (KioskMenu.categories().isEmpty()) {
            return "Kiosk trenutno ne sprejema naročil.\nMeni je prazen.";
        }

        return null;
    }

    private void startOrder() {
        if (whyUnavailable() != null) {
            return;
        }

        KioskCart.clear();

        startActivity(new Intent(this, KioskMenuActivity.class));
    }

    private void countAdminTap() {
        long now = SystemClock.elapsedRealtime();

        if (now - lastAdminTapAt > ADMIN_TAP_WINDOW_MS) {
            adminTaps = 0;
        }

        lastAdminTapAt = now;
        adminTaps = adminTaps + 1;

        if (adminTaps < ADMIN_TAPS_NEEDED) {
            return;
        }

        adminTaps = 0;

        askForPassword();
    }

    /**
     * Asks for the password of the logged-in operator, or leaves the kiosk outright when no operator is logged in.
     */
    private void askForPassword() {
        final ValriniaOperater operator = GGlobals.vpisaniOperater;

        if (operator == null) {
            leaveKiosk();
            return;
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog prompt = new AlertDialog.Builder(this)
                .setTitle("Osebje")
                .setMessage("Geslo operaterja " + operator.username)
                .setView(input)
                .setPositiveButton("Potrdi", (d, w) -> {
                    if (passwordMatches(operator, input.getText().toString())) {
                        showStaffMenu();
                    } else {
                        Toast.makeText(this, "Napačno geslo", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create();

        prompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        prompt.show();
        input.requestFocus();
    }

    /**
     * Checks the entered password against the operator's password, or against the locally stored one
     * when the operator carries none.
     *
     * @param operator the logged-in operator
     * @param entered  what was typed
     * @return true if it is that operator's password
     */
    private boolean passwordMatches(ValriniaOperater operator, String entered) {
        if (operator.password != null) {
            return operator.password.equals(entered);
        }

        // No password on the operator: check the one stored on this device.
        return OperatorStore.Factory.getStore(this).verifyLocalPassword(operator.username, entered);
    }

    /**
     * Shows the staff menu: kiosk settings, general settings, or closing the kiosk.
     */
    private void showStaffMenu() {
        String[] choices = { "Nastavitve kioska", "Nastavitve", "Zapri kiosk" };

        AlertDialog menu = new AlertDialog.Builder(this)
                .setTitle("Osebje")
                .setItems(choices, (d, which) -> {
                    if (which == 0) {
                        startActivity(new Intent(this, KioskNastavitveActivity.class));
                    } else if (which == 1) {
                        startActivity(new Intent(this, NastavitveActivity.class));
                    } else {
                        leaveKiosk();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create();

        menu.show();
    }

    /**
     * Closes the kiosk: forgets the cart and opens the entry screen in a fresh task.
     */
    private void leaveKiosk() {
        KioskCart.clear();
        KioskCart.forget();

        Intent intent = new Intent(this, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }
}
