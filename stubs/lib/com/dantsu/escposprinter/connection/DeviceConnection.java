// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): a connection to a printer.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Buffers what is written and sends it to the printer's stream on {@link #send()}. */
public abstract class DeviceConnection {

    protected OutputStream outputStream;
    protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public boolean isConnected() {
        return outputStream != null;
    }

    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Unable to send data to device: not connected.");
        }
        try {
            outputStream.write(data.toByteArray());
            outputStream.flush();
            data.reset();
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }

    public DeviceConnection disconnect() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        data.reset();
        return this;
    }
}
