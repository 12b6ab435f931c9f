package si.valrinia.POS_local.update;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import si.valrinia.POS_local.BuildConfig;

/**
 * Downloads the new APK from {@link BuildConfig#UPDATE_APK_URL} into the cache folder that the
 * FileProvider shares ("update/").
 */
public final class ApkDownloader {

    private static final int TIMEOUT_MS = 60000;

    /** Told the percentage downloaded whenever it grows; only when the size is known. */
    public interface Progress {
        void onProgress(int percent);
    }

    private ApkDownloader() {
    }

    public static File download(Activity activity, UpdateManifest manifest, Progress progress) throws Exception {
        File folder = new File(activity.getCacheDir(), "update");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("Mape za prenos ni mogoče ustvariti.");
        }
        File apk = new File(folder, manifest.getKey() + "-" + manifest.getVersion() + ".apk");

        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.UPDATE_APK_URL).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("Strežnik posodobitev je vrnil HTTP " + status);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != reported) {
                            reported = percent;
                            progress.onProgress(percent);
                        }
                    }
                }
            }
            if (total > 0 && done != total) {
                apk.delete();
                throw new Exception("Prenos je bil prekinjen.");
            }
            return apk;
        } finally {
            connection.disconnect();
        }
    }
}
