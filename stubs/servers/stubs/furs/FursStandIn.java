// Stand-in for the tax authority's (FURS) cash register server, which can't be had here. An HTTPS
// SOAP endpoint on /v1/cash_registers: it checks each request's XML signature, registers and
// closes business premises, and gives each accepted invoice a new unique EOR. Refusals carry
// fu:Error (fu:ErrorCode, fu:ErrorMessage) as the app reads them. JDK only.
package stubs.furs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FursStandIn {

    public static final String HOST = "blagajne-test.fu.gov.si";
    public static final int PORT = 9002;
    public static final String PATH = "/v1/cash_registers";
    static final String FU = "http://www.fu.gov.si/";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private static FursStandIn running;

    private final HttpsServer server;
    private final List<X509Certificate> caCertificates = new ArrayList<>();
    /** Premises by "taxNumber/premiseId": true while open, false once closed. */
    private final Map<String, Boolean> premises = new ConcurrentHashMap<>();
    /** Invoices accepted: "taxNumber/premise/device/number" by the EOR given. */
    private final Map<String, String> eors = new ConcurrentHashMap<>();
    /** The body of the last request received. */
    private volatile String lastRequest;

    private FursStandIn(InetSocketAddress address, File keyStoreFile, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        for (String alias : java.util.Collections.list(keyStore.aliases())) {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            for (int i = 1; chain != null && i < chain.length; i++) {
                caCertificates.add((X509Certificate) chain[i]);
                trusted.setCertificateEntry("ca" + caCertificates.size(), chain[i]);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts the stand-in on the address the hosts file gives HOST, port 9002, with stubs.dir/server.p12. */
    public static synchronized FursStandIn start() throws Exception {
        String dir = System.getProperty("stubs.dir", "target/stubs");
        return start(new InetSocketAddress(InetAddress.getByName(HOST), PORT), new File(dir, "server.p12"), "changeit");
    }

    public static synchronized FursStandIn start(InetSocketAddress address, File keyStore, String password) throws Exception {
        stop();
        running = new FursStandIn(address, keyStore, password.toCharArray());
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Whether the premise is registered and not closed. */
    public boolean isOpen(String taxNumber, String premiseId) {
        return Boolean.TRUE.equals(premises.get(taxNumber + "/" + premiseId));
    }

    /** Number of invoices accepted so far. */
    public int invoiceCount() {
        return eors.size();
    }

    public String lastRequest() {
        return lastRequest;
    }

    public static void main(String[] args) throws Exception {
        FursStandIn s = start();
        System.out.println("FURS stand-in on https://" + HOST + ":" + PORT + PATH + " ("
                + s.server.getAddress() + ")");
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            lastRequest = new String(body, StandardCharsets.UTF_8);
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (action != null) action = action.replace("\"", "").trim();
            String reply;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod()) && "/invoices/register".equals(action)) {
                reply = answer("BusinessPremise", body);
            } else if ("POST".equals(exchange.getRequestMethod()) && "/invoices".equals(action)) {
                reply = answer("Invoice", body);
            } else {
                status = 500;
                reply = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Neznan SOAPAction: "
                        + escape(String.valueOf(action)) + "</faultstring></soapenv:Fault>");
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** kind is "BusinessPremise" or "Invoice": the request is fu:kind+Request, the reply fu:kind+Response. */
    private String answer(String kind, byte[] body) {
        String result;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element request = first(doc.getDocumentElement(), kind + "Request");
            if (request == null) throw new Refusal("S001", "Sporočilo ne vsebuje elementa " + kind + "Request.");
            X509Certificate signer = checkSignature(request);
            String taxNumber = text(request, "TaxNumber");
            String owner = owner(signer);
            if (!taxNumber.equals(owner))
                throw new Refusal("S004", "Davčna številka " + taxNumber + " ne ustreza potrdilu (" + owner + ").");
            result = "BusinessPremise".equals(kind) ? premise(request, taxNumber) : invoice(request, taxNumber);
        } catch (Refusal r) {
            result = "<fu:Error><fu:ErrorCode>" + r.code + "</fu:ErrorCode><fu:ErrorMessage>" + escape(r.getMessage())
                    + "</fu:ErrorMessage></fu:Error>";
        } catch (Exception e) {
            result = "<fu:Error><fu:ErrorCode>S001</fu:ErrorCode><fu:ErrorMessage>Sporočilo ni pravilno: "
                    + escape(String.valueOf(e.getMessage())) + "</fu:ErrorMessage></fu:Error>";
        }
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        return envelope("<fu:" + kind + "Response Id=\"data\"><fu:Header><fu:MessageID>" + UUID.randomUUID()
                + "</fu:MessageID><fu:DateTime>" + now + "</fu:DateTime></fu:Header>" + result
                + "</fu:" + kind + "Response>");
    }

    private String premise(Element request, String taxNumber) throws Refusal {
        String premiseId = required(request, "BusinessPremiseID");
        required(request, "ValidityDate");
        if (first(request, "RealEstateBP") == null && first(request, "PremiseType") == null)
            throw new Refusal("S001", "Manjka BPIdentifier (RealEstateBP ali PremiseType).");
        if (first(request, "SoftwareSupplier") == null)
            throw new Refusal("S001", "Manjka SoftwareSupplier.");
        String key = taxNumber + "/" + premiseId;
        if ("Z".equals(text(request, "ClosingTag"))) {
            if (!isOpen(taxNumber, premiseId))
                throw new Refusal("S005", "Poslovni prostor " + premiseId + " ni prijavljen ali je že zaprt.");
            premises.put(key, false);
        } else {
            premises.put(key, true);
        }
        return "";
    }

    private String invoice(Element request, String taxNumber) throws Refusal {
        String premiseId = required(request, "BusinessPremiseID");
        String deviceId = required(request, "ElectronicDeviceID");
        String number = required(request, "InvoiceNumber");
        required(request, "IssueDateTime");
        required(request, "InvoiceAmount");
        required(request, "PaymentAmount");
        required(request, "OperatorTaxNumber");
        if (!required(request, "ProtectedID").matches("[0-9a-f]{32}"))
            throw new Refusal("S001", "ZOI (ProtectedID) ni 32 šestnajstiških znakov.");
        if (Boolean.FALSE.equals(premises.get(taxNumber + "/" + premiseId)))
            throw new Refusal("S005", "Poslovni prostor " + premiseId + " je zaprt.");
        String eor = UUID.randomUUID().toString();
        eors.put(eor, taxNumber + "/" + premiseId + "/" + deviceId + "/" + number);
        return "<fu:UniqueInvoiceID>" + eor + "</fu:UniqueInvoiceID>";
    }

    /**
     * The request element must hold an enveloped signature whose reference is that element, made
     * with the certificate in its KeyInfo, and that certificate must be issued by the stand-in's CA.
     */
    private X509Certificate checkSignature(Element request) throws Exception {
        NodeList signatures = request.getElementsByTagNameNS(DS, "Signature");
        if (signatures.getLength() == 0) throw new Refusal("S002", "Sporočilo ni podpisano.");
        request.setIdAttributeNS(null, "Id", true);
        X509Certificate[] signer = new X509Certificate[1];
        DOMValidateContext context = new DOMValidateContext(new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx)
                    throws KeySelectorException {
                if (keyInfo != null) {
                    for (Object item : keyInfo.getContent()) {
                        if (!(item instanceof X509Data)) continue;
                        for (Object o : ((X509Data) item).getContent()) {
                            if (o instanceof X509Certificate) {
                                signer[0] = (X509Certificate) o;
                                Key key = signer[0].getPublicKey();
                                return () -> key;
                            }
                        }
                    }
                }
                throw new KeySelectorException("KeyInfo nima potrdila X509.");
            }
        }, signatures.item(0));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        if (!signature.validate(context)) throw new Refusal("S002", "Podpis sporočila ni veljaven.");
        List<?> references = signature.getSignedInfo().getReferences();
        if (references.size() != 1 || !("#" + request.getAttribute("Id")).equals(((Reference) references.get(0)).getURI()))
            throw new Refusal("S002", "Podpis se ne nanaša na zahtevek.");
        if (!issuedByCa(signer[0])) throw new Refusal("S002", "Potrdilo podpisa ni izdal pooblaščeni izdajatelj.");
        signer[0].checkValidity();
        return signer[0];
    }

    private boolean issuedByCa(X509Certificate certificate) {
        for (X509Certificate ca : caCertificates) {
            try {
                certificate.verify(ca.getPublicKey());
                return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** The taxpayer's tax number: the O attribute of the certificate's subject. */
    private static String owner(X509Certificate certificate) throws Exception {
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns())
            if ("O".equalsIgnoreCase(rdn.getType())) return String.valueOf(rdn.getValue());
        return "";
    }

    private static Element first(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(FU, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String required(Element parent, String localName) throws Refusal {
        String value = text(parent, localName);
        if (value.isEmpty()) throw new Refusal("S001", "Manjka ali je prazen element " + localName + ".");
        return value;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:fu=\"" + FU + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
