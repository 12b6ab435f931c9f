// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): formatted text to printer bytes.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Connects to the printer, resets it and selects the code table, then prints text lines written
 * as {@code [L]}, {@code [C]} or {@code [R]} (alignment) followed by text, which may hold
 * {@code <font size='tall'>…</font>}, or by one {@code <img>hex</img>} picture (see
 * {@link com.dantsu.escposprinter.textparser.PrinterTextParserImg}).
 */
public class EscPosPrinter extends EscPosPrinterSize {

    private static final byte[] RESET = {0x1B, '@'};
    private static final byte[] LINE_SPACING = {0x1B, '3', 0x1E};
    private static final byte[] TALL_ON = {0x1D, '!', 0x01};
    private static final byte[] TALL_OFF = {0x1D, '!', 0x00};
    private static final byte[] LF = {'\n'};
    private static final String TALL_OPEN = "<font size='tall'>";
    private static final String FONT_CLOSE = "</font>";
    private static final String IMG_OPEN = "<img>";
    private static final String IMG_CLOSE = "</img>";

    private DeviceConnection connection;
    private final Charset charset;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding)
            throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        if (connection == null) {
            throw new EscPosConnectionException("No printer connection.");
        }
        this.connection = connection;
        this.charset = Charset.forName(charsetEncoding.getName());
        connection.connect();
        // Each command is its own write, so a connection can recognise it.
        connection.write(RESET);
        connection.write(LINE_SPACING);
        byte[] table = charsetEncoding.getCommand();
        if (table.length > 0) {
            connection.write(table);
        }
        connection.send();
    }

    public EscPosPrinter printFormattedText(String text, float mmFeedPaper)
            throws EscPosConnectionException, EscPosParserException, EscPosEncodingException,
            EscPosBarcodeException {
        if (connection == null) {
            throw new EscPosConnectionException("The printer is disconnected.");
        }
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty()) {
                continue;
            }
            int align = 0;
            if (line.startsWith("[L]") || line.startsWith("[C]") || line.startsWith("[R]")) {
                align = "LCR".indexOf(line.charAt(1));
                line = line.substring(3);
            }
            connection.write(new byte[]{0x1B, 'a', (byte) align});
            if (line.startsWith(IMG_OPEN) && line.endsWith(IMG_CLOSE)) {
                connection.write(hexToBytes(line.substring(IMG_OPEN.length(), line.length() - IMG_CLOSE.length())));
                continue;
            }
            printText(line);
            connection.write(LF);
        }
        int feed = mmToPx(mmFeedPaper);
        if (feed > 0) {
            connection.write(new byte[]{0x1B, 'J', (byte) Math.min(feed, 255)});
        }
        connection.write(new byte[]{0x1B, 'a', 0});
        connection.send();
        return this;
    }

    private void printText(String line) throws EscPosParserException, EscPosEncodingException {
        int at = 0;
        while (at < line.length()) {
            int open = line.indexOf(TALL_OPEN, at);
            if (open < 0) {
                connection.write(encode(line.substring(at)));
                return;
            }
            int close = line.indexOf(FONT_CLOSE, open);
            if (close < 0) {
                throw new EscPosParserException("Missing " + FONT_CLOSE);
            }
            connection.write(encode(line.substring(at, open)));
            connection.write(TALL_ON);
            connection.write(encode(line.substring(open + TALL_OPEN.length(), close)));
            connection.write(TALL_OFF);
            at = close + FONT_CLOSE.length();
        }
    }

    private byte[] encode(String text) throws EscPosEncodingException {
        try {
            ByteBuffer buffer = charset.newEncoder().encode(CharBuffer.wrap(text));
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        } catch (CharacterCodingException e) {
            throw new EscPosEncodingException("Text not printable in " + charset.name() + ": " + text);
        }
    }

    private static byte[] hexToBytes(String hex) throws EscPosParserException {
        if (hex.length() % 2 != 0) {
            throw new EscPosParserException("Invalid picture data.");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new EscPosParserException("Invalid picture data.");
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public void disconnectPrinter() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
