/*
 * Produces RSA signatures with the first key in the PKCS12 keystore held by the certificate
 * object, unlocked with that object's password. sign returns a hex MD5 digest of a raw
 * SHA256withRSA signature over the given bytes. signXml inserts an enveloped XML-DSig signature
 * into the first element with the given tag name. That signature uses inclusive canonicalization,
 * RSA-SHA256 and a SHA-256 reference digest, plus a KeyInfo built from certificate.certificate
 * rather than from the keystore entry.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlSigner {
    /**
     * Inclusive canonicalization without comments, applied to SignedInfo before it is signed.
     */
    static final String signatureCanonicalizationMethod =
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    static final String signatureMethod =
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    static final String digestMethod =
            "http://www.w3.org/2001/04/xmlenc#sha256";

    /**
     * Supplies the keystore and password for both signing methods, and the X.509 certificate
     * described in KeyInfo.
     */
    AndroidStoragePCKS12Certificate certificate;
    Context context;

    public XmlSigner(AndroidStoragePCKS12Certificate certificate, Context context) {
        this.certificate = certificate;
        this.context = context;
    }

    /**
     * Signs rawData with SHA256withRSA and returns only the MD5 of the signature, not the
     * signature itself, as 32 lowercase hex characters.
     */
    public String sign(byte[] rawData) throws Exception {
        KeyStore keyStore = certificate.clientKeystore;
        Enumeration<String> aliases = keyStore.aliases();
        // Only the first alias is used; an empty keystore makes nextElement throw
        // NoSuchElementException.
        String alias = aliases.nextElement();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, certificate.password.toCharArray());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(rawData);

        // The signature is as long as the RSA modulus, for example 256 bytes for a 2048-bit key,
        // and the MD5 below reduces it to 16 bytes.
        byte[] signedData = signature.sign();

        MessageDigest instance = MessageDigest.getInstance("MD5");
        String result = md5Hash(instance,signedData);

        return result;
    }

    /**
     * Marks the target element's Id attribute as an XML ID so that referenceTagName (a URI such as
     * "#data") can resolve to it. The Signature element is then appended inside that same element.
     */
    public void signXml(Document xml_request, String xmlElementToSignTagName,
                        String referenceTagName) throws Exception {
        // Matches the qualified tag name including any prefix, such as
        // "fu:BusinessPremiseRequest". If no element matches, item(0) is null and the cast line
        // throws.
        Node xmlToSignNode = xml_request.getElementsByTagName(xmlElementToSignTagName).item(0);
        ((Element)xmlToSignNode).setIdAttribute("Id", true);

        // Afterwards the element's Id attribute is registered as an XML ID

        KeyStore keyStore = certificate.clientKeystore;
        Enumeration<String> aliases = keyStore.aliases();
        String alias = aliases.nextElement();
        Key privateKey = keyStore.getKey(alias, certificate.password.toCharArray());
        // Throws ClassCastException if the first alias is not a private key entry.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(certificate.password.toCharArray()));
        X509Certificate x509certificate = (X509Certificate) keyEntry.getCertificate();

        x509certificate.getPublicKey();

        XMLSignatureFactory signatureFactory = getSignatureFactory();

        DigestMethod sha256DigestMethod = signatureFactory.newDigestMethod(digestMethod, null);
        // The enveloped transform drops the Signature element from the digest input; without it,
        // the signature appended inside the signed element would change the digest it covers.
        Transform transform = signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);

        List<Transform> transformList = Collections.singletonList(transform);

        // Create reference to the element by its Id
        Reference ref = signatureFactory.newReference(referenceTagName,
                sha256DigestMethod, transformList, null, null);
        CanonicalizationMethod helloC14n = signatureFactory.newCanonicalizationMethod(signatureCanonicalizationMethod, (C14NMethodParameterSpec) null);
        SignatureMethod signatureMethodObj = signatureFactory.newSignatureMethod(signatureMethod, null);
        SignedInfo signedInfo = signatureFactory.newSignedInfo(helloC14n, signatureMethodObj,
                Collections.singletonList(ref));

        // KeyInfo describes certificate.certificate, so it must be the certificate that matches
        // the keystore's first private key, or verifiers will check against the wrong key.
        KeyInfo keyInfo = getKeyInfo(signatureFactory);

        // The signing parent is the referenced element itself, so the new Signature element
        // becomes its last child.
        DOMSignContext dsc = new DOMSignContext(privateKey, xmlToSignNode);

        XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);
        // Digests the referenced element, canonicalizes and signs SignedInfo, then inserts the
        // Signature into the DOM, modifying xml_request in place.
        signature.sign(dsc);

        // debug
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.transform(new DOMSource(xml_request), new StreamResult(os));
    }

    private XMLSignatureFactory getSignatureFactory() {
        // Initializes the Apache XML Security library before the factory is created. The XMLDSigRI
        // provider is passed explicitly instead of relying on whichever DOM provider is
        // registered.
        Init.init();
        XMLSignatureFactory signatureFactory =
                XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

        return signatureFactory;
    }

    private KeyInfo getKeyInfo(XMLSignatureFactory signatureFactory) throws CertificateEncodingException {
        X509IssuerSerial x509IssuerSerial =
                signatureFactory.getKeyInfoFactory().newX509IssuerSerial(
                    certificate.certificate.getIssuerX500Principal().getName(),
                    certificate.certificate.getSerialNumber()
                );

        String x509SubjectName = certificate.certificate.getSubjectX500Principal().getName();

        certificate.certificate.getEncoded();

        // One X509Data holds, in this order, the issuer name with serial number, the subject name
        // in RFC 2253 form, and the full certificate.
        List<Object> x509DataContent = new ArrayList<>();
            x509DataContent.add(x509IssuerSerial);
            x509DataContent.add(x509SubjectName);
            x509DataContent.add(certificate.certificate);

        X509Data x509IssuerSerialData = signatureFactory.getKeyInfoFactory().newX509Data(x509DataContent);

        KeyInfo keyInfo = signatureFactory.getKeyInfoFactory().newKeyInfo(Collections.singletonList(x509IssuerSerialData));

        return keyInfo;
    }

    /**
     * Writes each digest byte as two lowercase hex digits. %02x treats a negative byte as
     * unsigned, so (byte) -1 becomes "ff" and 0x05 becomes "05".
     */
    private String md5Hash(MessageDigest md, byte[] data) {
        byte[] digest = md.digest(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }
}
