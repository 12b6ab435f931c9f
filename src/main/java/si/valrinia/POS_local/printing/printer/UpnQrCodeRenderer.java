package si.valrinia.POS_local.printing.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;

/**
 * Draws the UPN QR code as a bitmap of the printed raster: {@link UpnQrCode#WIDTH_DOTS} dots wide,
 * with the quiet zone above and below.
 */
public final class UpnQrCodeRenderer {

    private UpnQrCodeRenderer() {}

    public static Bitmap render(String content) throws WriterException {
        byte[] raster = UpnQrCode.raster(UpnQrCode.encode(content));
        int width = UpnQrCode.WIDTH_DOTS;
        int height = UpnQrCode.heightDots();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = UpnQrCode.isBlack(raster, x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
