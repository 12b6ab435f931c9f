package si.valrinia.POS_local.kiosk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import si.valrinia.POS_local.common.SessionGuard;

/**
 * The base of the kiosk's screens.
 *
 * Without a session the screen goes back to the entry screen and finishes in onCreate, so a subclass
 * checks {@link #isFinishing()} right after {@code super.onCreate}. A screen left untouched for
 * {@link KioskSettings#idleSeconds()} goes back to the welcome screen, unless {@link #timesOut()} says
 * otherwise at that moment.
 */
public abstract class KioskScreen extends AppCompatActivity {

    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::onIdle;
    private boolean resumed;

    /**
     * Whether this screen goes back to the welcome screen when left untouched; asked each time the
     * wait runs out.
     */
    protected boolean timesOut() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes this screen when there is no session.
        SessionGuard.redirectToEntryIfSessionMissing(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        armIdle();
    }

    @Override
    protected void onPause() {
        resumed = false;
        idleHandler.removeCallbacks(idle);
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (resumed) armIdle();
    }

    private void armIdle() {
        idleHandler.removeCallbacks(idle);
        idleHandler.postDelayed(idle, KioskSettings.idleSeconds() * 1000L);
    }

    private void onIdle() {
        if (!resumed || isFinishing()) return;
        if (timesOut()) {
            KioskActivity.backToStart(this);
        } else {
            // Asked again after another wait, since the screen may since have become idle.
            armIdle();
        }
    }
}
