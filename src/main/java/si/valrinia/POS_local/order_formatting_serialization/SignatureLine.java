package si.valrinia.POS_local.order_formatting_serialization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Podpis, kodiran v eno tiskalno vrstico.
 *
 * <p>Slika podpisa se shrani kot PNG, kodiran z Base64, med oznakama
 * {@code <signature>} in {@code </signature>}, znotraj sredinskega bloka
 * {@code {C{C{ ... }C}C}}.</p>
 *
 * <p>Brez podpisa ni vrstice.</p>
 */
public final class SignatureLine {

    /** Oznaka, po kateri se prepozna, da je vrstica podpis, ne besedilo. */
    private static final String OPEN = "<signature>";
    private static final String CLOSE = "</signature>";

    /** Base64 brez prelomov vrstic, da podpis ostane v eni vrstici. */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /** Največja širina podpisa v pikslih. */
    private static final int MAX_WIDTH_PX = 384;

    /**
     * The class has only static helpers and is never instantiated.
     */
    private SignatureLine() {}

    /**
     * @return vrstico {@code "{C{C{<signature>...</signature>}C}C}"}, ali
     *     {@code null}, če ni podpisa ali kodiranje ne uspe.
     */
    public static String of(Bitmap signature) {
        if (signature == null)
            return null;

        try {
            Bitmap bmp = forPaper(signature);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            String enc = Base64.encodeToString(bos.toByteArray(), BASE64_FLAGS);
            // {C{C{ ... }C}C} vrstico natisne sredinsko.
            return "{C{C{" + OPEN + enc + CLOSE + "}C}C}";
        }
        catch (Exception e) {
            // Napaka pri kodiranju podpisa ne sme ustaviti izpisa dokumenta.
            return null;
        }
    }

    /**
     * @return ali vrstica vsebuje podpis.
     */
    public static boolean isIn(String line) {
        // Checks only that both markers occur; read checks their order.
        return line != null && line.contains(OPEN) && line.contains(CLOSE);
    }

    /**
     * Iz vrstice nazaj sliko podpisa.
     *
     * @return sliko, ali {@code null}, če vrstica ni podpis ali se ni posrečilo.
     */
    public static Bitmap read(String line) {
        if (!isIn(line))
            return null;

        try {
            int from = line.indexOf(OPEN) + OPEN.length();
            int to = line.indexOf(CLOSE);
            // Covers an empty payload and CLOSE coming before OPEN. For example,
            // "<signature></signature>" gives null.
            if (from >= to)
                return null;

            String enc = line.substring(from, to);
            byte[] data = Base64.decode(enc, BASE64_FLAGS);
            // BitmapFactory returns null for bytes it cannot decode, so null can also come back
            // here.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Podpis postavi na belo podlago in ga po potrebi pomanjša na največjo širino.
     */
    private static Bitmap forPaper(Bitmap in) {
        int w = in.getWidth();
        int h = in.getHeight();
        if (w > MAX_WIDTH_PX && w > 0) {
            // The long cast keeps h * 384 from overflowing int. For example, an 800×200 signature
            // becomes 384×96.
            h = (int)((long)h * MAX_WIDTH_PX / w);
            w = MAX_WIDTH_PX;
        }
        // createBitmap rejects zero sizes, and a very wide, thin image can scale to height 0.
        h = Math.max(h, 1);
        w = Math.max(w, 1);

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Transparent parts of the signature come out white on paper.
        canvas.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        canvas.drawBitmap(in, new Rect(0, 0, in.getWidth(), in.getHeight()), new Rect(0, 0, w, h), p);
        return out;
    }

}
