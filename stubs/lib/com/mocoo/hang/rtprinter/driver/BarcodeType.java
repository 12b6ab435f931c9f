// Stand-in for the barcode kinds of the RT printer driver (com.mocoo.hang.rtprinter.driver), a
// printer's library that can't be had: only the kind the app prints.
package com.mocoo.hang.rtprinter.driver;

public enum BarcodeType {
    QR_CODE
}
