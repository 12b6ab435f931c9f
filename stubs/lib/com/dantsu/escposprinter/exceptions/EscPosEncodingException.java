// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): exception of the stand-in.
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String message) {
        super(message);
    }
}
