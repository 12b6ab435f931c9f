// Stand-in for PAX's NeptuneLite API (com.pax.neptunelite.api), a device that can't be had: its
// printer keeps what it printed.
package com.pax.neptunelite.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;

import java.util.ArrayList;
import java.util.List;

public final class NeptuneLiteUser {

    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    /** The device's printer. */
    public final Printer printer = new Printer();

    private NeptuneLiteUser() {}

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        return () -> printer;
    }

    /**
     * Queues Strings and Bitmaps between init() and start(); start() moves them to
     * {@link #printed} and answers {@link #status} (a test may set a printer fault, e.g. 2 = no
     * paper, and then nothing is printed).
     */
    public static final class Printer implements IPrinter {
        public final List<Object> printed = new ArrayList<>();
        public int status;
        private final List<Object> queued = new ArrayList<>();

        @Override
        public synchronized void init() {
            queued.clear();
        }

        @Override
        public synchronized void printStr(String text, String charset) {
            queued.add(text);
        }

        @Override
        public synchronized void printBitmap(Bitmap bitmap) {
            queued.add(bitmap);
        }

        @Override
        public synchronized int start() {
            if (status == 0) {
                printed.addAll(queued);
            }
            queued.clear();
            return status;
        }
    }
}
