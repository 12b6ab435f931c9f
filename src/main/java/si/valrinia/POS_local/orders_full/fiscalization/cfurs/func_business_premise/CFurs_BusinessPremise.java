/*
 * Sends business premise registrations through CFurs to the "/invoices/register" path and turns
 * the reply into a response object. FursBusinessPremise wraps the request in a SOAP structure and
 * builds it into a plain DOM. It then serializes and reparses that DOM namespace-aware, signs the
 * "fu:BusinessPremiseRequest" element with reference "#data", sends it, and reads the
 * "fu:BusinessPremiseResponse" element. FursBusinessPremiseXmlDirect sends a caller-built document
 * as-is. A private helper strips CRLF pairs from the text of the first SignatureValue and
 * X509Certificate elements.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise;

import android.content.Context;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs_Helper;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.SFurs_Soap;

public class CFurs_BusinessPremise {
    CFurs furs;
    Context context;

    public CFurs_BusinessPremise(CFurs furs, Context context) {
        this.furs = furs;
        this.context = context;
    }

    /**
     * Every call goes to the same "/invoices/register" path; a null reply is passed back to the
     * callers, which return null.
     */
    private Document fursBusinessPremiseExecute(Document xml_document) throws Exception {
        Document xml_response = furs.fursExecute("/invoices/register", xml_document);

        return xml_response;
    }

    public SFurs_BusinessPremiseResponse FursBusinessPremise(SFurs_BusinessPremiseRequest request) throws Exception {
        SFurs_Soap soap = new SFurs_Soap(request);

        // Initializing empty document
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        Document xmlRequest = dbf.newDocumentBuilder().newDocument();
        CFurs_Helper.serializeXmlToString(xmlRequest);

        String textResponse;

        CustomXmlNamespaceManager xmlNamespace = CFurs_Helper.xmlNamespaceManager(xmlRequest);

        // The SOAP element is built with the namespace manager created from this same document,
        // and the manager is reused later to read the response.
        Element xmlRequestNode = soap.toXml(xmlRequest, xmlNamespace);

        xmlRequest.appendChild(xmlRequestNode);

        // debugText is the serialized request and is the input for the namespace-aware reparse
        // below.
        String debugText = CFurs_Helper.serializeXmlToString(xmlRequest);

        // Reparse the serialized request so the document is namespace aware
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // getBytes uses the platform default charset, which is UTF-8 on Android, matching what the
        // parser assumes without an XML declaration.
        xmlRequest = dbFactory.newDocumentBuilder().parse(new ByteArrayInputStream(debugText.getBytes()));

        CFurs_Helper.serializeXmlToString(xmlRequest);

        // SignXml
        try {
            // Signing must happen on the reparsed document. Any signing exception is replaced by a
            // fixed message with no cause attached, so the underlying reason is not carried up.
            furs.signXml(context, xmlRequest, "fu:BusinessPremiseRequest", "#data");
        }catch(Exception e){
            throw new Exception("Furs SLL Signature fail!");
        }

        // Assigned before the try so the catch can report it; it stays "" if the failure happens
        // before the response is serialized.
        textResponse = "";

        try {
            CFurs_Helper.serializeXmlToString(xmlRequest);

            Document xmlResponse = fursBusinessPremiseExecute(xmlRequest);

            // A null reply yields null rather than an exception, so callers must check for it.
            if (xmlResponse == null) return null;

            textResponse = CFurs_Helper.serializeXmlToString(xmlResponse);
            // Matches the prefixed name literally, so it works only when the reply uses the "fu"
            // prefix. If nothing matches, a null element is passed to the response constructor.
            NodeList nodeList = xmlResponse.getElementsByTagName("fu:BusinessPremiseResponse");
            SFurs_BusinessPremiseResponse response = new SFurs_BusinessPremiseResponse((Element) nodeList.item(0), xmlNamespace);

            return response;
        } catch (Exception ex) {
            // Rethrows with the response text and the request's toString appended, keeping the
            // original exception as the cause.
            throw new Exception(ex.getMessage() + "{Response: " + textResponse + ", Request: " + request + "}", ex);
        }
    }

    /**
     * Sends the document exactly as given, with no SOAP wrapping or signing here, so the caller
     * must supply a complete request.
     */
    public SFurs_BusinessPremiseResponse FursBusinessPremiseXmlDirect(Document xmlRequest) throws Exception {
        CFurs_Helper.serializeXmlToString(xmlRequest);

        Document xmlResponse = fursBusinessPremiseExecute(xmlRequest);
        if (xmlResponse == null) return null;

        CFurs_Helper.serializeXmlToString(xmlResponse);

        CustomXmlNamespaceManager xmlNamespace = CFurs_Helper.xmlNamespaceManager(xmlRequest);

        // Looks the response element up by the namespace URI bound to "fu" in the request and by
        // local name, so any prefix the reply uses still matches.
        SFurs_BusinessPremiseResponse response = new SFurs_BusinessPremiseResponse((Element) xmlResponse.getElementsByTagNameNS(xmlNamespace.lookupNamespace("fu"), "BusinessPremiseResponse").item(0), xmlNamespace);

        return response;
    }

    /**
     * Edits the document in place and returns the same object; missing elements are only reported
     * on standard output.
     */
    private Document fixBullshitDelimiters(Document document) throws Exception {
        // Get the Signature element in the XML document
        NodeList signatureNodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

        // Check if Signature element is found
        if (signatureNodeList.getLength() > 0) {
            // Only the first Signature and its first SignatureValue are touched.
            Element signatureElement = (Element) signatureNodeList.item(0);

            // Find the SignatureValue element within the Signature element
            NodeList signatureValueNodeList = signatureElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

            // Check if SignatureValue element is found
            if (signatureValueNodeList.getLength() > 0) {
                Node signatureValueNode = signatureValueNodeList.item(0);
                String signatureValue = signatureValueNode.getTextContent();

                // Modify the SignatureValue value here...
                String modifiedSignatureValue = signatureValue.replace("\r\n", "");

                // Update the SignatureValue node with the modified value
                signatureValueNode.setTextContent(modifiedSignatureValue);
            } else {
                System.out.println("SignatureValue element not found.");
            }
        } else {
            System.out.println("Signature element not found.");
        }

        // Get the X509Certificate element in the XML document
        NodeList x509CertificateNodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");

        // Check if X509Certificate element is found
        if (x509CertificateNodeList.getLength() > 0) {
            // Only the first X509Certificate element in the whole document is changed.
            Node x509CertificateNode = x509CertificateNodeList.item(0);
            String x509CertificateValue = x509CertificateNode.getTextContent();

            // Modify the X509Certificate value here...
            String modifiedX509CertificateValue = x509CertificateValue.replace("\r\n", "");

            // Update the X509Certificate node with the modified value
            x509CertificateNode.setTextContent(modifiedX509CertificateValue);
        } else {
            System.out.println("X509Certificate element not found.");
        }

        // Get the X509SubjectName element in the XML document
        NodeList x509SubjectNameNodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");

        // Check if X509Certificate element is found
        if (x509CertificateNodeList.getLength() > 0) {
            Node x509CertificateNode = x509CertificateNodeList.item(0);
            String x509CertificateValue = x509CertificateNode.getTextContent();

            // Modify the X509Certificate value here...
            String modifiedX509CertificateValue = x509CertificateValue.replace("\r\n", " ");

            // Update the X509Certificate node with the modified value
            x509CertificateNode.setTextContent(modifiedX509CertificateValue);
        } else {
            System.out.println("X509Certificate element not found.");
        }

        return document;
    }
}
