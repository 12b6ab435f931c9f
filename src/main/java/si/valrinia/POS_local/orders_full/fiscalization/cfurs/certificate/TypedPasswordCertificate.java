/*
 * Loads the stored PKCS12 file from internal storage with a password supplied by the caller. It
 * does not save the password and does not touch the PersistedFiscallizationCertificate singleton.
 * Signing and TLS setup are delegated to the loaded certificate in the same way as the persisted
 * variant.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

import si.valrinia.POS_local.GGlobals;

/** Potrdilo iz datoteke v internem pomnilniku aplikacije ({@code fiscallization_certificate.crt}),
 * katerega geslo poda uporabnik. */
public final class TypedPasswordCertificate implements IFiscallizationCertificate {

    private final AndroidStoragePCKS12Certificate certificate;
    private final Context context;

    public TypedPasswordCertificate(Context context, String gesloDigitalnegaPotrdila) throws Exception {

        this.context = context;

        try {
            // A null password is replaced by an empty string, and any load failure, such as a
            // wrong password or a missing file, is rethrown with one message and the original
            // exception as its cause.
            certificate = new AndroidStoragePCKS12Certificate(
                    GGlobals.IS_PRODUCTION, context,
                    PersistedFiscallizationCertificate.CERT_INTERNAL_APP_PATH,
                    gesloDigitalnegaPotrdila == null ? "" : gesloDigitalnegaPotrdila);
        } catch (Exception x) {
            throw new Exception("Geslo digitalnega potrdila ni pravilno ali potrdila ni na napravi.", x);
        }
    }

    @Override
    public void signXml(Document xml_request, String xmlElementToSignTagName, String referenceTagName) throws Exception {
        // A new XmlSigner is created for each call; unlike the persisted variant, this method is
        // not synchronized.
        new XmlSigner(certificate, context).signXml(xml_request, xmlElementToSignTagName, referenceTagName);
    }

    @Override
    public String sign(byte[] rawData) throws Exception {
        return new XmlSigner(certificate, context).sign(rawData);
    }

    @Override
    public SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception {
        return certificate.getSSLFactoryWithClientCertificate();
    }
}
