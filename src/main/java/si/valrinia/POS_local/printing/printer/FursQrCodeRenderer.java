package si.valrinia.POS_local.printing.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Arrays;

/**
 * Extracts the {@code <qrcode>} element embedded in a DLL POS invoice line
 * and rasterizes it into a monochrome bitmap, drawing each QR module as a
 * square block of pixels.
 */
public final class FursQrCodeRenderer {

    /**
     * Matched without the closing '>', so the opening tag may carry attributes.
     */
    private static final String TAG_OPEN = "<qrcode";
    private static final String TAG_CLOSE = "</qrcode>";
    /**
     * Each QR module becomes a 7×7 block of pixels.
     */
    private static final int MODULE_DOTS = 7;

    private FursQrCodeRenderer(){}

    /**
     * Returns the trimmed content between {@code <qrcode ...>} and
     * {@code </qrcode>}, or {@code null} if no complete qrcode element exists.
     */
    public static String contentOf(String line){
        if(line == null)
            return null;
        int open = line.indexOf(TAG_OPEN);
        if(open < 0)
            return null;
        // Searching for '>' from the tag start skips any attributes, e.g. `<qrcode
        // a="1">X</qrcode>` yields "X".
        int start = line.indexOf('>', open);
        if(start < 0)
            return null;
        // The closing tag is searched only after the opening '>', so a stray earlier closing tag
        // is ignored.
        int end = line.indexOf(TAG_CLOSE, start);
        if(end < 0)
            return null;
        return line.substring(start + 1, end).trim();
    }

    public static Bitmap render(String content) throws WriterException {
        ByteMatrix matrix = FursQrMatrix.encode(content);
        // 4 modules × 7 dots = 28 pixels of white on each side.
        int qz = 28; // quiet zone (4 modules)
        // A 21-module matrix gives 21·7 + 2·28 = 203 pixels per side.
        int size = matrix.getWidth() * MODULE_DOTS + qz * 2;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.WHITE);
        for(int y = 0; y < matrix.getHeight(); y++){
            for(int x = 0; x < matrix.getWidth(); x++){
                // Only cells equal to 1 are painted black; everything else stays white.
                if(matrix.get(x, y) == 1){
                    int left = qz + x * MODULE_DOTS;
                    int top = qz + y * MODULE_DOTS;
                    for(int py = top; py < top + MODULE_DOTS; py++){
                        for(int px = left; px < left + MODULE_DOTS; px++){
                            pixels[py * size + px] = Color.BLACK;
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
