package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

/**
 * The taxpayer's FURS certificate: signs requests and the ZOI, and opens the TLS connection with
 * the client key.
 */
public interface IFiscallizationCertificate {

    void signXml(Document xml_request, String xmlElementToSignTagName, String referenceTagName) throws Exception;

    String sign(byte[] rawData) throws Exception;

    SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception;
}
