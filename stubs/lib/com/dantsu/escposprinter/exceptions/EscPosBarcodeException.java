// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): exception of the stand-in.
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) {
        super(message);
    }
}
