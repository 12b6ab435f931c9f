/*
 * Finds kiosk image files by kind and key, and decodes them into downscaled bitmaps turned upright
 * per their EXIF orientation, loading them into ImageViews off the main thread. A lazily built
 * index maps each kind to key→File from the store's cached file names, and also holds the ordered
 * welcome slides. changed() drops that index and the failed-decode set, then runs the registered
 * listeners on the main thread. into() and decode() share one LRU bitmap cache and the set of keys
 * that failed to decode.
 */
package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KioskImages {

    private static final String TAG = "KioskImages";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newFixedThreadPool(2);
    /**
     * Sized in kilobytes, with a budget of one eighth of the maximum heap; for example, a 256 MB
     * heap gives 32768 KB.
     */
    private final LruCache<String, Bitmap> bitmaps;
    /**
     * Holds the last key requested for each view, so a decode that finishes after the view was
     * asked for another image is dropped; weak keys let discarded views fall out.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    /**
     * Keys whose decode returned null, so they are not retried on every bind. It is a concurrent
     * set because decode() runs on pool threads, and changed() clears it.
     */
    private final Set<String> undecodable =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final Object indexLock = new Object();
    /**
     * index and welcome are guarded by indexLock; null means rebuild on next access.
     */
    private Map<String, Map<String, File>> index;
    private List<File> welcome;

    /**
     * Copy-on-write, so changed() can iterate while listeners are added or removed.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static KioskImages instance;

    private KioskImages(Context ctx) {
        // The application context keeps the singleton from holding on to an Activity.
        this.context = ctx.getApplicationContext();
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.bitmaps = new LruCache<String, Bitmap>(maxKb) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Counted in KB to match maxKb, and at least 1 so tiny bitmaps still count toward
                // the limit.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized KioskImages get(Context ctx) {
        if (instance == null) instance = new KioskImages(ctx);
        return instance;
    }

    public File article(String sifra) { return lookup("art", sifra); }

    public File category(String key) { return lookup("kat", key); }

    public List<File> welcome() {
        synchronized (indexLock) {
            ensureIndex();
            return welcome;
        }
    }

    private File lookup(String kind, String key) {
        // A null or empty key returns null without building the index.
        if (key == null || key.isEmpty()) return null;
        synchronized (indexLock) {
            ensureIndex();
            Map<String, File> map = index.get(kind);
            return map == null ? null : map.get(key);
        }
    }

    /**
     * Callers must hold indexLock. Both structures come from one listing of names; a later name
     * with the same kind and key overwrites an earlier one.
     */
    private void ensureIndex() {
        if (index != null) return;
        File d = KioskImageStore.dir(context);
        List<String> files = KioskImageStore.cachedNames(context);
        Map<String, Map<String, File>> built = new HashMap<>();
        for (KioskImageNames.Name name : KioskImageNames.current(files)) {
            Map<String, File> bucket = built.get(name.kind);
            if (bucket == null) {
                bucket = new HashMap<>();
                built.put(name.kind, bucket);
            }
            bucket.put(name.key, new File(d, name.file));
        }
        List<File> slides = new ArrayList<>();
        for (KioskImageNames.Name name : KioskImageNames.welcomeInOrder(files)) {
            slides.add(new File(d, name.file));
        }
        index = built;
        welcome = Collections.unmodifiableList(slides);
    }

    public static void addListener(Runnable listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    static void changed() {
        KioskImages current;
        // Same monitor as the static synchronized get(), so the instance is read consistently.
        synchronized (KioskImages.class) {
            current = instance;
        }
        if (current != null) {
            synchronized (current.indexLock) {
                current.index = null;
                current.welcome = null;
            }
            // Cleared so that files replaced on disk get another decode attempt.
            current.undecodable.clear();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (Runnable listener : LISTENERS) {
                    // Each listener is isolated so one failure does not stop the rest.
                    try { listener.run(); } catch (Exception e) {
                        Log.w(TAG, "Listener failed", e);
                    }
                }
            }
        });
    }

    public void into(final ImageView view, final File file, final int widthPx, final int heightPx) {
        // A null file clears both the view and any pending request.
        if (file == null) {
            wanted.remove(view);
            view.setImageDrawable(null);
            return;
        }
        final String key = cacheKey(file, widthPx, heightPx);
        final Bitmap cached = bitmaps.get(key);
        if (cached != null) {
            wanted.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // The same key is already pending for this view, so no second decode is queued.
        if (key.equals(wanted.get(view))) return;
        wanted.put(view, key);
        // Blank while loading so the previous image is not shown for the new item.
        view.setImageDrawable(null);
        decoder.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = decode(file, widthPx, heightPx);
                main.post(new Runnable() {
                    @Override public void run() {
                        // Applies only if the view still wants this exact key; otherwise a newer
                        // request owns the view.
                        if (!key.equals(wanted.get(view))) return;
                        wanted.remove(view);
                        if (bmp != null) view.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /**
     * Synchronous; callable from any thread. The order is cache hit, then known failure, then a
     * real decode whose outcome is remembered either way.
     */
    public Bitmap decode(File file, int widthPx, int heightPx) {
        if (file == null) return null;
        String key = cacheKey(file, widthPx, heightPx);
        Bitmap cached = bitmaps.get(key);
        if (cached != null) return cached;
        if (undecodable.contains(key)) return null;
        Bitmap bmp = decodeUncached(file, widthPx, heightPx);
        if (bmp == null) {
            undecodable.add(key);
        } else {
            bitmaps.put(key, bmp);
        }
        return bmp;
    }

    private Bitmap decodeUncached(File file, int widthPx, int heightPx) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // The bounds pass reads only the header; sizes that are not positive mean the file is
            // unreadable.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int rotation = rotationOf(file);
            // The EXIF orientation describes how to turn the pixels on screen, so a photo shot
            // the "wrong" way round arrives with sizes swapped and must answer in its rotated
            // dimensions.
            int sourceWidth = (rotation % 180 == 0) ? bounds.outWidth : bounds.outHeight;
            int sourceHeight = (rotation % 180 == 0) ? bounds.outHeight : bounds.outWidth;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Sampled against the upright size; a 3000x4000 stored photo with rotation 90 is
            // compared as 4000x3000.
            opts.inSampleSize = sampleSize(sourceWidth, sourceHeight, widthPx, heightPx);
            String nameLc = file.getName().toLowerCase(Locale.ROOT);
            if (nameLc.endsWith(".jpg") || nameLc.endsWith(".jpeg")) {
                // No transparency in JPEG, and this halves the memory per pixel.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts);
            if (bmp == null) return null;

            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        matrix, true);
                // createBitmap may return the same object, so the original is recycled only when a
                // new one was made.
                if (rotated != bmp) bmp.recycle();
                bmp = rotated;
            }
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "Decode failed: " + file.getName(), t);
            return null;
        }
    }

    /**
     * Returns a power of two, or 1 when the wanted size is not positive. For 8000x1000 wanted at
     * 500x500, the first loop stops at 2 because 1000/4 is under 500. Then 4000*500 exceeds
     * 4*250000, so the second loop raises the scale to 4, giving 2000*250.
     */
    static int sampleSize(int width, int height, int wantedWidth, int wantedHeight) {
        if (wantedWidth <= 0 || wantedHeight <= 0) return 1;
        int scale = 1;
        // Halve while the halved image still covers the wanted size.
        while (width / (scale * 2) >= wantedWidth
                && height / (scale * 2) >= wantedHeight) {
            scale *= 2;
        }
        // ...but never hold more than four times the pixels we actually draw.
        long target = (long) wantedWidth * (long) wantedHeight;
        while ((long) (width / scale) * (long) (height / scale) > 4L * target) {
            scale *= 2;
        }
        return scale;
    }

    static int rotationOf(File file) {
        try {
            int orientation = new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return degrees(orientation);
        } catch (Exception e) {
            // A missing or unreadable EXIF block counts as no rotation.
            return 0;
        }
    }

    static int degrees(int orientation) {
        // Only the three pure rotations map to degrees; mirrored and transposed orientations give
        // 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default:                                   return 0;
        }
    }

    private static String cacheKey(File file, int widthPx, int heightPx) {
        // Built from the file name and requested size, so one file is cached separately at each
        // size; the directory is not part of the key.
        return file.getName() + "@" + widthPx + "x" + heightPx;
    }
}
