/*
 * Checks for app updates over HTTP. fetch downloads the manifest from the build-time URL, parses
 * the JSON body into a string-to-string map and wraps it in an UpdateManifest. isNewer takes such
 * a manifest and compares its version with this build's version name through VersionNumber. No
 * state is kept between calls, so each check makes a fresh request.
 */
package si.valrinia.POS_local.update;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.common.GsonProvider;

/** Reads the update server's version manifest and compares it with this build. */
public final class UpdateChecker {

    /**
     * Used for both the connect timeout and the read timeout, so a stalled server makes fetch fail
     * with a SocketTimeoutException instead of hanging.
     */
    private static final int TIMEOUT_MS = 30000;

    private UpdateChecker() {
    }

    /** GETs {@link BuildConfig#UPDATE_URL}: a JSON object of product keys to their latest versions. */
    public static UpdateManifest fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.UPDATE_URL).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // The request is sent here, and any status other than 200 (including redirects and
            // 204) becomes an exception that carries the code.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("Strežnik posodobitev je vrnil HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                String json = IOUtils.toString(in, StandardCharsets.UTF_8);
                // The anonymous TypeToken subclass keeps the generic Map<String, String> type at
                // runtime, which Gson needs to build a typed map.
                Map<String, String> versions = GsonProvider.get().fromJson(json,
                        new TypeToken<Map<String, String>>() {}.getType());
                return new UpdateManifest(versions);
            }
        } finally {
            // Runs on every path, including a bad status or a parse error, so the connection is
            // always released.
            connection.disconnect();
        }
    }

    public static boolean isNewer(UpdateManifest manifest) {
        // This returns false for a null or unusable manifest, and the short-circuit means
        // getVersion is read only from a usable one.
        return manifest != null && manifest.isUsable()
                && VersionNumber.isNewer(manifest.getVersion(), currentVersionName());
    }

    public static String currentVersionName() {
        // The versionName set at build time, which is the value the manifest's version is compared
        // against.
        return BuildConfig.VERSION_NAME;
    }
}
