// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): the charset the text is sent in.
package com.dantsu.escposprinter;

/** A Java charset and the ESC/POS code table (ESC t n) that prints it. */
public class EscPosCharsetEncoding {

    private final String charsetName;
    private final byte[] command;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.command = new byte[]{0x1B, 't', (byte) escPosCharsetId};
    }

    public String getName() {
        return charsetName;
    }

    /** ESC t n, sent after the printer is reset. */
    public byte[] getCommand() {
        return command;
    }
}
