/*
 * Runs MizeSync.sweep on one background thread, first at once and then every 10 seconds, while
 * sync is enabled. Start and stop are synchronized on the class, so at most one sweep task is
 * scheduled at a time. The executor outlives each task, so watching can be started again after a
 * stop.
 */
package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ValriniaSyncWatcher {

    private static final long EVERY_SECONDS = 10;

    private static final ScheduledExecutorService SWEEPS =
            Executors.newSingleThreadScheduledExecutor();

    private static ScheduledFuture<?> scheduled;

    private ValriniaSyncWatcher() {
    }

    public static synchronized void startWatching() {
        // Does nothing if already watching or if sync is disabled. Enabling sync later takes
        // another call.
        if (scheduled != null) {
            return;
        }
        if (!ValriniaSyncSettings.isEnabled()) {
            return;
        }
        Log.d("ValriniaSync", "watching Valrinia every " + EVERY_SECONDS + "s");
        // With a fixed delay, a slow sweep pushes the next one back instead of overlapping it.
        scheduled = SWEEPS.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        MizeSync.sweep();
                    }
                },
                0,
                EVERY_SECONDS,
                TimeUnit.SECONDS);
    }

    public static synchronized void stopWatching() {
        if (scheduled == null) {
            return;
        }
        // cancel(false) lets a sweep in progress finish. Clearing scheduled allows the next start
        // to schedule a new task.
        scheduled.cancel(false);
        scheduled = null;
    }
}
