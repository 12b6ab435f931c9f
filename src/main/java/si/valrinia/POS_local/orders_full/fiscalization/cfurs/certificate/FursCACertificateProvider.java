package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates the FURS server connection is checked against, read from the PEM data file
 * furs_ca_certificates.pem beside this class (site certificate, intermediate CA, root CA, in
 * that order).
 */
public class FursCACertificateProvider {

    public static final String CERTIFICATES_FILE = "furs_ca_certificates.pem";
    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    private final List<String> certificates;

    public FursCACertificateProvider() throws Exception {
        certificates = read();
    }

    public String getSiteCertificate() {
        return certificates.get(0);
    }

    public String getIntermediateCertificate() {
        return certificates.get(1);
    }

    public String getRootCertificate() {
        return certificates.get(2);
    }

    /**
     * Each PEM block of the file, from BEGIN to END; the text between blocks only names them.
     */
    private static List<String> read() throws Exception {
        String text;
        try (InputStream in = FursCACertificateProvider.class.getResourceAsStream(CERTIFICATES_FILE)) {
            if (in == null) throw new Exception("Datoteka s potrdili FURS (" + CERTIFICATES_FILE + ") manjka.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            text = new String(out.toByteArray(), StandardCharsets.US_ASCII);
        }

        List<String> blocks = new ArrayList<>();
        int start = text.indexOf(BEGIN);
        while (start >= 0) {
            int end = text.indexOf(END, start) + END.length();
            blocks.add(text.substring(start, end) + "\n");
            start = text.indexOf(BEGIN, end);
        }
        if (blocks.size() < 3) throw new Exception("Datoteka s potrdili FURS (" + CERTIFICATES_FILE + ") ni popolna.");
        return blocks;
    }
}
