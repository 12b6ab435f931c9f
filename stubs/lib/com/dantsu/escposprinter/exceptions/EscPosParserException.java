// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter): exception of the stand-in.
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
