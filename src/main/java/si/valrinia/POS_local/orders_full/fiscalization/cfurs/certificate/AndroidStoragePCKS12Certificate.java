/*
 * Builds, at construction time, the TLS socket factory and the X.509 certificate needed to call
 * FURS over HTTPS with a client certificate. The PKCS12 store is read from either an
 * internal-storage file or a content Uri and unlocked with the given password. The store's keys
 * become the key managers, and the trust managers come from a fixed set of FURS CA strings: the
 * site, intermediate and root certificates in production, or only the intermediate and root in
 * test. load fills the keystore, factory, certificate and alias fields once; the getters then
 * return those fields without further loading.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AndroidStoragePCKS12Certificate {

    /**
     * A null value means the Uri constructor was used, and getKeyManagerFactory reads from
     * clientCertificateUri instead.
     */
    private String clientCertificateFilepath = null;
    /**
     * Used both to open the PKCS12 store and as the key password for the KeyManagerFactory, so the
     * store and its key must share one password; a null value fails at toCharArray.
     */
    public String password;
    private Uri clientCertificateUri;
    /**
     * Selects which FURS CA set the trust manager accepts.
     */
    boolean isProduction = false;

    SSLSocketFactory socketFactory=null;
    KeyStore clientKeystore=null;
    X509Certificate certificate=null;
    String alias=null;

    /** The context from which the certificate file is read.
     *
     */
    Context context;


    /** Creates the wrapper that provides client certificate and Java-compatible HTTPS
     * trust manager for the elec. fisk. system.
     *
     * @param context The context used to read the certificate file.
     * @param clientCertificateFilepath Path relative to app's internal storage.
     * @param password Password to the stored certificate.
     */
    public AndroidStoragePCKS12Certificate(boolean isProduction, Context context, String clientCertificateFilepath, String password) throws Exception {
        this.isProduction = isProduction;
        this.context = context;
        this.clientCertificateFilepath = clientCertificateFilepath;
        this.password = password;
        // load runs inside the constructor, so a wrong password, a missing file or a store without
        // an X.509 certificate makes the constructor throw.
        load();
    }

    public AndroidStoragePCKS12Certificate(boolean isProduction, Context context, Uri clientCertificateUri, String password) throws Exception {
        this.isProduction = isProduction;
        this.context = context;
        this.clientCertificateUri = clientCertificateUri;
        this.password = password;
        load();
    }

    /**
     * Returns the factory built by the constructor; every call returns the same instance.
     */
    public SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception {
        return socketFactory;
    }

    public X509Certificate getCertificate() throws Exception {
        return certificate;
    }

    /**
     * The order matters: loadSocketFactory sets clientKeystore through getKeyManagerFactory, and
     * loadX509Certificate reads it.
     */
    private void load() throws Exception {
        loadSocketFactory();
        loadX509Certificate();
    }

    private void loadSocketFactory() throws Exception {

        KeyManagerFactory kmf = getKeyManagerFactory();
        TrustManagerFactory tfm;

        if (this.isProduction)
        {
            tfm = getFursProductionTrustManagerFactory();
        }
        else
        {
            tfm = getFursTestTrustManagerFactory();
        }

        // A null SecureRandom makes the context use its default source of randomness.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tfm.getTrustManagers(), null);
        socketFactory = context.getSocketFactory();
    }

    private TrustManagerFactory getFursTestTrustManagerFactory() throws Exception {

        // FURS API: intermediate in root CA
        var provider = new FursCACertificateProvider();

        return trustManagerFactoryFor(
                provider.getIntermediateCertificate(),
                provider.getRootCertificate());

    }

    private TrustManagerFactory getFursProductionTrustManagerFactory() throws Exception {

        // FURS API: potrdilo strežnika, intermediate in root CA
        var provider = new FursCACertificateProvider();

        return trustManagerFactoryFor(
                provider.getSiteCertificate(),
                provider.getIntermediateCertificate(),
                provider.getRootCertificate());
    }

    /**
     * Loads each string as an X.509 certificate into an empty keystore of the default type, under
     * the aliases ca0, ca1, and so on, in argument order; in production that gives site as ca0,
     * intermediate as ca1 and root as ca2.
     */
    private TrustManagerFactory trustManagerFactoryFor(String... CAs) throws Exception {

        // Create a KeyStore that contains trusted CAs
        KeyStore trustKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, which must be done before
        // setCertificateEntry can be called.
        trustKeystore.load(null, null);

        var eCertFactory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < CAs.length; i++) {
            // Generate the CA Certificate from the certificate string
            var caInputStream = new ByteArrayInputStream(CAs[i].getBytes(StandardCharsets.UTF_8));
            var caCertificate = (X509Certificate) eCertFactory.generateCertificate(caInputStream);
            caInputStream.close();

            // Put the CA Certificate in the KeyStore
            trustKeystore.setCertificateEntry("ca" + i, caCertificate);
        }

        // Initialize a TrustManagerFactory with the trustKeyStore
        var tmfFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmfFactory.init(trustKeystore);
        return tmfFactory;
    }

    private KeyManagerFactory getKeyManagerFactory() throws Exception {

        InputStream caInput;

        // A null file path means the Uri constructor was used, so the store is opened through the
        // content resolver.
        if (clientCertificateFilepath==null)
        {
            caInput=context.getContentResolver().openInputStream(clientCertificateUri);
        }
        else
        {
            caInput = context.openFileInput(clientCertificateFilepath);
        }

        try {
            char[] password = this.password.toCharArray();

            clientKeystore = KeyStore.getInstance("PKCS12");
            // The finally block closes the input even when the password is wrong and load throws.
            clientKeystore.load(caInput, password);
        } finally {
            if (caInput != null) {
                caInput.close();
            }
        }

        // Create a KeyManagerFactory from the client keystore
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeystore, this.password.toCharArray());

        return kmf;
    }

    private void loadX509Certificate() throws Exception {
        // Takes the first alias, in the keystore's enumeration order, whose entry is an X.509
        // certificate, and also records that alias; it throws if there is none.
        List<String> aliases = Collections.list(clientKeystore.aliases());
        for(String alias:aliases) {
            Certificate c = clientKeystore.getCertificate(alias);
            if (c instanceof X509Certificate) {
                this.certificate= (X509Certificate)c;
                this.alias=alias;
                return;
            }
        }
        throw new Exception("Certificate not found!");
    }

    public Date getCertificateExpirationDate() {
        if (certificate == null) {
            return null;
        }
        // Returns the notAfter field, the last instant at which the certificate is valid.
        return certificate.getNotAfter();
    }
}
