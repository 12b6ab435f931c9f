package si.valrinia.POS_local.printing.printer;

import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth connection that speaks the ESC/POS stream to the printer over the
 * SPP channel.
 *
 * <p>It replaces the library's 30-dot line spacing with 24 dots, and sets the
 * 24 dots again after every reset ({@code ESC @}).
 */
public class SppBluetoothConnection
        extends BluetoothConnection {

    /**
     * Standard SPP UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * ESC/POS reset.
     */
    private static final byte[] RESET = {0x1B, '@'};

    /**
     * The library's line spacing ({@code ESC 3 0x1E}).
     */
    private static final byte[] LIBRARY_LINE_SPACING = {0x1B, '3', 0x1E};

    /**
     * The line spacing used instead (24 dots).
     */
    private static final byte[] LINE_SPACING = {0x1B, '3', 0x18};

    /**
     * Every print goes through this class, because ThermalPrinter2 builds all its connections as
     * SppBluetoothConnection.
     */
    public SppBluetoothConnection(BluetoothDevice device) {
        super(device);
    }

    @Override
    protected UUID getDeviceUUID() {
        return SPP_UUID;
    }

    /**
     * Writes the stream to the printer, replacing the library's line spacing
     * with the 24-dot one and setting the 24-dot one again after every reset.
     */
    @Override
    public void write(byte[] bytes) {
        // Only a write that is exactly the three-byte library spacing command is swapped. The same
        // bytes inside a longer write go out unchanged.
        if (Arrays.equals(bytes, LIBRARY_LINE_SPACING)) {
            super.write(LINE_SPACING);
            return;
        }
        super.write(bytes);
        // The reset is sent before the 24-dot spacing. In the other order the reset would clear
        // the spacing again.
        if (Arrays.equals(bytes, RESET)) {
            super.write(LINE_SPACING);
        }
    }
}
