/*
 * Keeps one process-wide fiscalization certificate and saves the PKCS12 file and its password so
 * the certificate can be rebuilt later. initialize builds it from the password stored in
 * GPersistentString and the file at CERT_INTERNAL_APP_PATH. The storeCertificate methods first
 * write a new password and file, then load them and replace the held instance. Signing wraps the
 * loaded certificate in a new XmlSigner on each call, and the TLS factory comes straight from the
 * wrapped AndroidStoragePCKS12Certificate.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;

public class PersistedFiscallizationCertificate implements IFiscallizationCertificate {

    public final static String SHARED_PREFS_PASSWORD_KEY = "CERTIFICATE_PASSWORD";

    /**
     * Name of the internal-storage file that holds the PKCS12 bytes despite the .crt name;
     * TypedPasswordCertificate reads the same file.
     */
    public final static String CERT_INTERNAL_APP_PATH = "fiscallization_certificate.crt";

    AndroidStoragePCKS12Certificate certificate;
    Context context;

    private PersistedFiscallizationCertificate(Context context) throws Exception {
        String sharedPrefsPassword = GPersistentString.Get(SHARED_PREFS_PASSWORD_KEY);
        // An empty stored password is taken to mean that no certificate was ever saved.
        if(sharedPrefsPassword.equals("")){
            throw new Exception("Cannot initialize Fiscallization certificate - it was never initialized before!");
        }
        certificate = new AndroidStoragePCKS12Certificate(GGlobals.IS_PRODUCTION, context, CERT_INTERNAL_APP_PATH, sharedPrefsPassword);
    }

    /*
        To facilitate single instantiation from multiple threads:
     */
    private static final AtomicReference<IFiscallizationCertificate> INSTANCE = new AtomicReference<>();
    /**
     * Only initialize counts this down; storeCertificate sets INSTANCE without touching it.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Does nothing when an instance is already held, for example after storeCertificate, and in
     * that case the latch is not counted down. compareAndSet keeps whichever instance was set
     * first, and an object built by a losing thread is discarded.
     */
    public static void initialize(Context context) throws Exception {
        if (INSTANCE.get() == null) {
            INSTANCE.compareAndSet(null, new PersistedFiscallizationCertificate(context));
            initLatch.countDown(); // Signal that the singleton has been created
        }
    }

    /**
     * Throws until initialize or storeCertificate has set an instance.
     */
    public static IFiscallizationCertificate getInstance() {
        IFiscallizationCertificate instance = INSTANCE.get();
        if (instance == null) {
            throw new IllegalStateException("MySingleton not initialized");
        }
        return instance;
    }

    /**
     * Reports only whether initialize has run, not whether an instance is currently held.
     */
    public static boolean isInitialized() {
        return initLatch.getCount() == 0;
    }

    // Shrani potrdilo iz izbranega Uri in ga nastavi kot trenutno instanco
    public static void storeCertificate(Context context, Uri clientCertificateUri, String password) throws Exception {
        // Replaces any held instance unconditionally once the new certificate loads without error.
        PersistedFiscallizationCertificate cert = new PersistedFiscallizationCertificate(context, clientCertificateUri, password);
        INSTANCE.set(cert);
    }

    // Shrani potrdilo, podano v Base64, in ga nastavi kot trenutno instanco
    public static void storeCertificate(Context context, String base64Certificate, String password) throws Exception {
        PersistedFiscallizationCertificate cert = new PersistedFiscallizationCertificate(context, base64Certificate, password);
        INSTANCE.set(cert);
    }

    public PersistedFiscallizationCertificate(Context context, Uri clientCertificateUri, String password) throws Exception {

        // The password is saved before the file is written and before loading, so a load that
        // fails still leaves the new password and file stored.
        GPersistentString.Set(SHARED_PREFS_PASSWORD_KEY, password);
        storeCertificateFile(context, clientCertificateUri, CERT_INTERNAL_APP_PATH);

        certificate = new AndroidStoragePCKS12Certificate(GGlobals.IS_PRODUCTION, context, CERT_INTERNAL_APP_PATH, password);
    }

    public PersistedFiscallizationCertificate(Context context, String base64certificate, String password) throws Exception {

        GPersistentString.Set(SHARED_PREFS_PASSWORD_KEY, password);
        storeCertificateFile(context, base64certificate, PersistedFiscallizationCertificate.CERT_INTERNAL_APP_PATH);

        certificate = new AndroidStoragePCKS12Certificate(GGlobals.IS_PRODUCTION, context, PersistedFiscallizationCertificate.CERT_INTERNAL_APP_PATH, password);
    }

    /**
     * Copy the PKCS12 client certificate from the given Uri to internal application storage (private access).
     *
     * @param context Context used for file access.
     */
    private void storeCertificateFile(Context context, Uri clientCertificateUri, String internalFileName) throws Exception {
        // MODE_PRIVATE replaces any existing file; the Uri content is copied in 1024-byte chunks.
        InputStream caInput = context.getContentResolver().openInputStream(clientCertificateUri);
        FileOutputStream fos = context.openFileOutput(internalFileName, Context.MODE_PRIVATE);
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = caInput.read(buffer)) != -1) {
            fos.write(buffer, 0, bytesRead);
        }
        fos.close();
        caInput.close();
    }

    /**
     * Store base64-encoded PKCS12 client certificate to internal application storage (private access).
     *
     * @param context Context used for file access.
     * @param base64EncodedCertificate Base64-encoded PKCS12 client certificate.
     * @param internalFileName Relative path of the target file in application's internal storage.
     */
    public void storeCertificateFile(Context context, String base64EncodedCertificate, String internalFileName) throws Exception {

        // Base64.DEFAULT accepts line breaks in the input; malformed input makes decode throw
        // IllegalArgumentException before any file is opened.
        byte[] decodedBytes = Base64.decode(base64EncodedCertificate, Base64.DEFAULT);

        FileOutputStream fos = context.openFileOutput(internalFileName, Context.MODE_PRIVATE);

        fos.write(decodedBytes);

        fos.close();

    }

    /**
     * Synchronized on this instance and builds a fresh XmlSigner for every call, so no signer
     * state is shared between requests.
     */
    @Override
    public synchronized void signXml(Document xml_request, String xmlElementToSignTagName, String referenceTagName) throws Exception {
        XmlSigner signer = new XmlSigner(this.certificate, this.context);
        signer.signXml(xml_request, xmlElementToSignTagName, referenceTagName);
    }

    @Override
    public String sign(byte[] rawData) throws Exception {
        XmlSigner signer = new XmlSigner(this.certificate, this.context);
        return signer.sign(rawData);
    }

    @Override
    public SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception {
        return this.certificate.getSSLFactoryWithClientCertificate();
    }
}
