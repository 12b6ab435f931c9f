/*
 * Turns the marked-up lines of a printable document into plain preview text 32 columns wide, one
 * output line per input line. QR-code, signature and UPN QR lines become placeholders, lines
 * framed by the centering markers are centered through RowFormatter, and the "{!{!{" markers are
 * stripped.
 */
package si.valrinia.POS_local.printing;

import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

public final class DocumentPreviewText {

    private static final int WIDTH = 32;

    private DocumentPreviewText() {
    }

    public static String of(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The branch order decides which rule wins when a line matches several; a qrcode tag
            // pair is checked first and yields a bare, uncentered "QR".
            if (line.contains("<qrcode") && line.contains("</qrcode>")) {
                text.append("QR");
            } else if (SignatureLine.isIn(line)) {
                text.append(new RowFormatter(WIDTH).centerString("[podpis]"));
            } else if (UpnQrCode.contentOf(line) != null) {
                text.append(new RowFormatter(WIDTH).centerString("[UPN QR]"));
            } else if (line.startsWith("{C{C{") && line.endsWith("}C}C}")) {
                String centered = new RowFormatter(WIDTH).centerString(
                        line.replace("{C{C{", "").replace("}C}C}", ""));
                text.append(centered);
            } else if (line.startsWith("{!{!{") && line.endsWith("}!}!}")) {
                text.append(line.replace("{!{!{", "").replace("}!}!}", ""));
            } else {
                text.append(line);
            }
            text.append("\n");
        }
        return text.toString();
    }
}
