// Stand-in for Sunmi's printer service interface (woyou.aidlservice.jiuiv5.IWoyouService), a device
// that can't be had: Stub is an in-process printer that keeps what it was asked to print.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** The calls the app makes on the printer service. The callback is always null here. */
public interface IWoyouService extends IInterface {

    void printerInit(Object callback) throws RemoteException;

    void sendRAWData(byte[] data, Object callback) throws RemoteException;

    void printText(String text, Object callback) throws RemoteException;

    void setAlignment(int alignment, Object callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, Object callback) throws RemoteException;

    void lineWrap(int lines, Object callback) throws RemoteException;

    /**
     * The service's binder. Bound to it in the same process, it records each call in
     * {@link #printed}: Strings for text, Bitmaps for pictures, byte[] for raw data, and
     * "init", "align n" and "wrap n" for the other commands.
     */
    class Stub extends Binder implements IWoyouService {

        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public final List<Object> printed = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
            throw new UnsupportedOperationException("Only an in-process printer service is stood in for.");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public synchronized void printerInit(Object callback) {
            printed.add("init");
        }

        @Override
        public synchronized void sendRAWData(byte[] data, Object callback) {
            printed.add(data.clone());
        }

        @Override
        public synchronized void printText(String text, Object callback) {
            printed.add(text);
        }

        @Override
        public synchronized void setAlignment(int alignment, Object callback) {
            printed.add("align " + alignment);
        }

        @Override
        public synchronized void printBitmap(Bitmap bitmap, Object callback) {
            printed.add(bitmap);
        }

        @Override
        public synchronized void lineWrap(int lines, Object callback) {
            printed.add("wrap " + lines);
        }
    }
}
