/*
 * Three stateless helpers around installing a downloaded APK. canInstall reports whether this app
 * may ask the system to install packages. openUnknownSourcesSettings opens the system page where
 * the user grants that. install shares the file through a FileProvider content URI and starts the
 * system installer on it. Nothing orders the calls, but a caller can check canInstall and send the
 * user to the settings page when it returns false.
 */
package si.valrinia.POS_local.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

/** Hands a downloaded APK to the system's package installer. */
public final class ApkInstaller {

    /**
     * The full authority is the package name plus this suffix, and it must match a FileProvider
     * declared for the app; otherwise getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY_SUFFIX = ".backupprovider";
    private static final String APK = "application/vnd.android.package-archive";

    private ApkInstaller() {
    }

    /** From Android 8 the user must allow this app to install packages. */
    public static boolean canInstall(Activity activity) {
        // Before API 26 there is no per-app install permission to ask about, so the answer is
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void openUnknownSourcesSettings(Activity activity) {
        // The "package:" URI opens the unknown-sources page for this app only, not the global
        // list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void install(Activity activity, File apk) throws Exception {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK);
        // The read grant lets the installer open the content URI, and NEW_TASK lets it run in its
        // own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
