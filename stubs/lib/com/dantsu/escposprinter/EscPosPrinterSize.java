// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): the printable area.
package com.dantsu.escposprinter;

/** Resolution, printable width and characters per line of a printer. */
public abstract class EscPosPrinterSize {

    protected final int printerDpi;
    protected final float printerWidthMM;
    protected final int printerNbrCharactersPerLine;

    protected EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
    }

    /** Printable width in dots, a whole number of bytes. */
    public int getPrinterWidthPx() {
        return mmToPx(printerWidthMM) / 8 * 8;
    }

    public int mmToPx(float mm) {
        return Math.round(mm * printerDpi / 25.4f);
    }
}
