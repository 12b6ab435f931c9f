package si.valrinia.POS_local.kiosk;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked picture into the JPEG the kiosk stores: turned upright and no larger than its kind
 * needs (welcome pictures fill the screen, category and article pictures fill a tile).
 */
final class KioskImageScaler {

    private static final int WELCOME_MAX_PX = 1920;
    private static final int TILE_MAX_PX = 800;
    private static final int QUALITY = 85;

    private KioskImageScaler() {
    }

    /**
     * @param kind "pozdrav", "kat" or "art"
     * @return the JPEG bytes
     * @throws IOException when the picture cannot be read or is not a picture
     */
    static byte[] jpegFrom(ContentResolver resolver, Uri uri, String kind) throws Exception {
        byte[] original;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("Slike ni mogoče prebrati.");
            original = readAll(in);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Izbrana datoteka ni slika.");

        int max = "pozdrav".equals(kind) ? WELCOME_MAX_PX : TILE_MAX_PX;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = KioskImages.sampleSize(bounds.outWidth, bounds.outHeight, max, max);
        Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, opts);
        if (bitmap == null) throw new IOException("Slike ni mogoče prebrati.");

        // Reading EXIF from a stream needs API 24; older devices keep the picture as it is.
        int rotation = Build.VERSION.SDK_INT < 24 ? 0
                : KioskImages.degrees(new ExifInterface(new ByteArrayInputStream(original))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        float scale = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (rotation != 0 || scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) bitmap.recycle();
            bitmap = turned;
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
