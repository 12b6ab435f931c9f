/*
 * Sets up a bonded Bluetooth device on Robolectric's shadows and records, on a daemon thread,
 * every byte the app writes to its RFCOMM socket. Tests read the bytes through bytes or text, and
 * must call stop when they finish. pairedPrinter resets the ThermalPrinter2 singleton so each test
 * connects afresh. The static helpers poll the main looper, walk view trees for a text prefix or a
 * view type, and click views. invoice and premise build a fixed issued invoice and premise data
 * with the same tax number, premise id and device id.
 */
package si.valrinia.POS_local.printing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * A paired Bluetooth printer on Robolectric's Bluetooth shadows: it collects the bytes the app
 * sends over the RFCOMM socket. Also builds an issued invoice, and finds and clicks views by their
 * text.
 */
public final class PrintBench {

    /**
     * The device address; tests store it as the "printer" setting and compare against it.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** The RFCOMM socket the app will open to the printer. */
    public final BluetoothSocket socket;
    /**
     * The reader thread writes here while test threads read, so both sides lock on this object.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread reader;
    /**
     * Volatile so that the reader thread sees the flag set by stop.
     */
    private volatile boolean stopped;

    private PrintBench(BluetoothSocket socket) {
        this.socket = socket;
        // The sink is the read end of whatever the app writes to the socket's output stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!stopped) {
                try {
                    // Blocks until data arrives; a negative count means the stream has ended, and
                    // the thread stops.
                    int n = sink.read(buffer);
                    if (n < 0) return;
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                } catch (IOException noWriterYet) {
                    // An IOException is treated as the app not having opened its side yet; the
                    // loop retries every 10 ms until stopped.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // The interrupt from stop ends the thread during its sleep.
                        return;
                    }
                }
            }
        });
        // Daemon, so a reader left running does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Bluetooth on, with one bonded printer of the given name, and a fresh ThermalPrinter2. */
    public static PrintBench pairedPrinter(String name) throws Exception {
        // BLUETOOTH_CONNECT is granted up front for the app's Bluetooth calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // The device becomes the only bonded device, under the given name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The printer is a process-wide singleton that would keep the last test's connection.
        Field instance = ThermalPrinter2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so it is set on a null target.
        instance.set(null, null);
        // The shadow hands every caller the same socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return new PrintBench(socket);
    }

    /**
     * Returns a copy of all bytes received so far.
     */
    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /**
     * Decodes the whole buffer at once; bytes that are invalid in the charset become replacement
     * characters.
     */
    public String text(Charset charset) {
        return new String(bytes(), charset);
    }

    public void stop() {
        stopped = true;
        // The interrupt wakes the reader if it is sleeping between retries.
        reader.interrupt();
    }

    /**
     * Finds part anywhere in data by trying each start index. Example: in {1,2,3}, the part {2,3}
     * fails at index 0 and matches at 1. An empty part matches at once.
     */
    public static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                // On a mismatch the search moves on to the next start index.
                if (data[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** An issued invoice of one article (2 x 12,50 EUR, 22 % VAT) paid with the given method. */
    public static OrderViewModel invoice(String paymentMethod) {
        GGlobals.sifrantArtiklovHeaderRow = null;
        Row line = OrderLines.emptyRow();
        // Values go into the row's first ten columns by position, so their order must follow the
        // column order of OrderLines.emptyRow; 2 × 12,50 gives the 25,00 EUR total set below.
        String[] values = {"100", "Kava", "12,50", "3830000000012", "22", "", "", "2", "", "0"};
        for (int i = 0; i < values.length; i++) line.columns.get(i).setValue(values[i]);
        OrderViewModel order = new OrderViewModel();
        order.setOriginalHeaderRow(OrderLines.headerRow());
        order.setOriginalOrderList(new ArrayList<>(Collections.singletonList(line)));
        order.setPaymentMethod(paymentMethod);
        order.setIzstavljalecUsername("Ana");
        // A fixed date keeps the printed output repeatable.
        order.setDate(new GregorianCalendar(2026, Calendar.MARCH, 2, 10, 0).getTime());
        order.setInvoiceNumber("15");
        order.setBusinessPremiseId("P1");
        order.setElectronicDeviceId("B1");
        order.setZoi("0123456789abcdef0123456789abcdef");
        order.setCompanyTaxNumber("12345679");
        order.setEor("a1b2c3d4-e5f6-4a5b-8c7d-0e1f2a3b4c5d");
        order.setStevilkaKopije(0);
        order.setTotal("25,00 EUR");
        return order;
    }

    /**
     * Premise data whose tax number, premise id and device id match the invoice.
     */
    public static FursFiscalData premise() {
        FursFiscalData furs = new FursFiscalData();
        furs.setTaxnum("12345679");
        furs.setBusinessPremiseId("P1");
        furs.setElectronicDeviceId("B1");
        furs.setDavcniZavezanec(true);
        return furs;
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each round idles the looper, checks the condition, then sleeps 20 ms.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met at the very end still passes.
        assertTrue("Timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The shown TextView whose text starts with the prefix, or null. */
    public static TextView find(View root, String prefix) {
        // isShown skips hidden views; a prefix match finds a label even when more text follows it.
        if (root instanceof TextView && root.isShown()
                && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        // Searches depth first and returns the first match.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type, depth first, or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        // The root itself counts as a match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static TextView find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    /** Clicks the nearest clickable view around the text, as a finger on it would. */
    public static void click(Activity activity, String text) {
        // Fails with the text in its message when nothing shows it.
        View view = find(activity, text);
        assertTrue("No view shows " + text, view != null);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the work the click posted, such as opening a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
