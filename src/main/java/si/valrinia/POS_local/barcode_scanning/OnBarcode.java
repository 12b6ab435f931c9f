package si.valrinia.POS_local.barcode_scanning;

/** Receives a scanned code. */
public interface OnBarcode {
    void onBarcode(String code);
}
