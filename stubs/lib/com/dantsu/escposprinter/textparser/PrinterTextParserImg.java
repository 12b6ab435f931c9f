// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): pictures as printer raster.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinterSize;

/**
 * Turns a bitmap into the hexadecimal text of an {@code <img>} tag: a {@code GS v 0} raster
 * command, one bit per dot, black dots set. A bitmap wider than the paper is scaled down.
 */
public class PrinterTextParserImg {

    /** Thresholds of a 4×4 ordered dither, used for pictures with grey tones. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        return bitmapToHexadecimalString(printerSize, bitmap, true);
    }

    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap, boolean gradient) {
        int maxWidth = printerSize.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] command = new byte[8 + rowBytes * height];
        command[0] = 0x1D;
        command[1] = 'v';
        command[2] = '0';
        command[3] = 0;
        command[4] = (byte) (rowBytes & 0xff);
        command[5] = (byte) (rowBytes >> 8);
        command[6] = (byte) (height & 0xff);
        command[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Transparent counts as paper.
                int luminance = Color.alpha(pixel) < 128 ? 255
                        : (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                int threshold = gradient ? BAYER[(y % 4) * 4 + x % 4] * 16 + 8 : 128;
                if (luminance < threshold) {
                    command[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        StringBuilder hex = new StringBuilder(command.length * 2);
        for (byte b : command) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString().toUpperCase();
    }
}
