// Stand-in for PAX's device access layer (com.pax.dal), a device that can't be had: the printer.
package com.pax.dal;

import android.graphics.Bitmap;

/** Lines and pictures are queued after init() and printed by start(); 0 means printed. */
public interface IPrinter {
    void init();

    void printStr(String text, String charset);

    void printBitmap(Bitmap bitmap);

    int start();
}
