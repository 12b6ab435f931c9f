/*
 * Sends a SOAP XML request to the FURS cash-register service and returns the reply parsed as a DOM
 * document. The constructor picks the production or the test endpoint, and the injected
 * certificate object supplies the XML signing and the client-certificate TLS socket factory. In
 * fursExecute, the request is serialized by xmlToStream, posted by httpExecute (which can retry
 * through httpExecute2), read by prebriTelo and parsed by stringToXml. The _lastError field is
 * shared along this path: each level clears it, and each failed attempt overwrites it with the
 * exception text.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;

public class CFurs {

    /**
     * Source of XML signing, raw signing and the TLS socket factory; signXml, sign and every HTTPS
     * call dereference it, so it must be non-null before any of them runs.
     */
    IFiscallizationCertificate certificate; // see variants of implementations via this interface

    /**
     * Optional directory for the log file names; when empty, the names stay bare relative names.
     */
    public String filePath;
    String furs_url = "";
    String _logMark = "MARK";
    /**
     * Holds the text of the last failed HTTP attempt; httpExecute uses it as the message of the
     * exception it throws.
     */
    String _lastError = "";
    /**
     * When true, fursExecute builds req_, res_raw_ and res_ names from _logMark plus a timestamp
     * with one-second resolution, so two calls within the same second get the same name.
     */
    boolean _fursLogToDisk = false;

    /**
     * The flag only selects the endpoint URL; trust settings come from the certificate object, not
     * from this class.
     */
    public CFurs(boolean isProduction, IFiscallizationCertificate certificate) {  // constructor

        this.certificate = certificate;

        if (isProduction) {
            furs_url = "https://blagajne.fu.gov.si:9003/v1/cash_registers";
        } else {
            furs_url = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers";
        }
    }


    /**
     * The functionality argument is passed on as the tag name of the element to sign, and tagName
     * as the reference tag name.
     */
    public void signXml(Context context, Document xmlDocument, String functionality, String tagName) throws Exception {
        this.certificate.signXml(xmlDocument, functionality, tagName);
    }

    public String sign(byte[] rawData) throws Exception {
        return this.certificate.sign(rawData);
    }

    /**
     * Any HTTP failure propagates from httpExecute, and a reply that is not well-formed XML
     * rethrows the parser's exception unchanged.
     */
    public Document fursExecute(String soapAction, Document xmlDocRequest)
            throws Exception {

        // Cleared so that an error left over from an earlier call is not reported for this one.
        _lastError = "";

        String fullResponse;

        if (_fursLogToDisk) {
            var sReqFileName = "req_" + _logMark + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            if (!TextUtils.isEmpty(filePath)) {
                sReqFileName = new File(filePath, sReqFileName).getPath();
            }
        }

        InputStream inputStream = xmlToStream(xmlDocRequest);
        String httpResponse = httpExecute(soapAction, inputStream);

        if (_fursLogToDisk) {
            var sResRawFileName = "res_raw_" + _logMark + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            if (!TextUtils.isEmpty(filePath)) {
                sResRawFileName = new File(filePath, sResRawFileName).getPath();
            }
            fullResponse = httpResponse;
            fullResponse = fullResponse + "\n\n";
            fullResponse = fullResponse + _lastError;
        }

        if (TextUtils.isEmpty(httpResponse)) {
            throw new Exception("HTTPResponse cannot be empty! Call failed!");
        }

        Document fursDataRaw;
        try {
            // On a parse failure a req_exc_ name is formed and the original exception is rethrown,
            // so callers see the parser's own error type.
            fursDataRaw = this.stringToXml(httpResponse);
        } catch (Exception e) {
            var sReqExcFileName = "req_exc_" + _logMark + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            if (!TextUtils.isEmpty(filePath)) {
                sReqExcFileName = new File(filePath, sReqExcFileName).getPath();
            }
            throw e;
        }

        if (_fursLogToDisk) {
            var sResFileName = "res_" + _logMark + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            if (!TextUtils.isEmpty(filePath)) {
                sResFileName = new File(filePath, sResFileName).getPath();
            }
        }
        return fursDataRaw;
    }

    /**
     * Parses the reply's UTF-8 bytes with a factory left at its defaults, which are not
     * namespace-aware.
     */
    private Document stringToXml(String strXml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        InputStream input = new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8));
        Document document = builder.parse(input);
        return document;

    }

    /**
     * Uses an identity Transformer, then rewrites every line break as LF before UTF-8 encoding;
     * for example "a\r\nb\rc" becomes "a\nb\nc".
     */
    private InputStream xmlToStream(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);

        String s = writer.toString();
        s = s.replace("\r\n", "\n").replace("\r", "\n");

        byte[] byteArray = s.getBytes(StandardCharsets.UTF_8);
        return new ByteArrayInputStream(byteArray);
    }

    /**
     * Makes at most two attempts; a second attempt runs only when the first exception's message
     * contains "Could not create SSL/TLS", and any other failure ends the loop at once.
     */
    private String httpExecute(String enterpriseSOAPAction, InputStream payload) throws Exception {

        Exception lastException = null;
        String result = "";

        for (int i = 0; i < 2; i++) {

            try {

                _lastError = "";
                lastException = null;
                result = httpExecute2(enterpriseSOAPAction, payload);
                break;

            } catch (Exception exception) {          // try it two times
                _lastError = exception.toString();
                lastException = exception;

                String prehod = "";
                // getMessage can return null, so it falls back to "" and the contains check cannot
                // throw.
                if (exception.getMessage() != null) prehod = exception.getMessage();

                if (prehod.contains("Could not create SSL/TLS")) {
                    continue;
                }
                break;
            }
        }

        // An empty result means no attempt produced a body; this includes a successful reply with
        // an empty body, which is thrown with an empty message and no cause.
        if (result.equals("")) {
            throw new Exception(_lastError, lastException);
        }

        return result;
    }

    /**
     * Sends payload to a Furs API endpoint and returns its response.
     */
    private String httpExecute2(String enterpriseSOAPAction, InputStream payload) throws Exception {

        String result = "";
        _lastError = "";

        // A new connection is opened for every attempt, so no connection state carries over
        // between retries.
        URL url = new URL(furs_url);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        // SOAPAction carries the caller's action string; the socket factory set next supplies both
        // the client key and the trusted FURS CAs for this connection.
        conn.setRequestProperty("SOAPAction", enterpriseSOAPAction);

        // FURS VALIDATION ============================================================
        conn.setSSLSocketFactory(certificate.getSSLFactoryWithClientCertificate());

        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        conn.setRequestProperty("Accept", "text/xml");
        conn.setRequestMethod("POST");

        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Copies the payload in 4096-byte chunks until read returns -1; try-with-resources closes
        // the request body before the response code is read.
        try (OutputStream out = conn.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = payload.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }

        // Reading the response code completes the request if it has not been sent yet.
        int code = conn.getResponseCode();

        if (code >= 400) {
            // Pri 4xx/5xx je telo odgovora v error streamu; priloži se sporočilu napake.
            String sporocilo = prebriTelo(conn.getErrorStream());

            // For example, a 500 reply with an empty error body gives "FURS je zavrnil zahtevo,
            // HTTP 500."; with a body, the body follows a colon.
            throw new Exception("FURS je zavrnil zahtevo, HTTP " + code + (sporocilo.isEmpty() ? "." : ": " + sporocilo));
        }

        // Codes below 400 reach here, and their body is read from the normal input stream.
        result = prebriTelo(conn.getInputStream());

        return result;
    }

    /** Prebere celoten pretok; null pretok pomeni prazno telo. */
    private static String prebriTelo(InputStream pretok) throws Exception {

        if (pretok == null) return "";

        StringBuilder sb = new StringBuilder();

        // The reader uses the platform default charset, and readLine drops line breaks, so a body
        // of "<a>\n<b>" is returned as "<a><b>".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(pretok))) {
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
        }

        return sb.toString();
    }

}
