package si.valrinia.POS_local.printing.printer;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * The modules of the FURS QR code (error correction M, as the fiscal QR code is made), with no
 * quiet zone; a dark module is 1.
 */
public final class FursQrMatrix {

    private FursQrMatrix() {}

    public static ByteMatrix encode(String content) throws WriterException {
        return Encoder.encode(content, ErrorCorrectionLevel.M).getMatrix();
    }
}
