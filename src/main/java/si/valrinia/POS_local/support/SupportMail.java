package si.valrinia.POS_local.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.mail.MailApps;

/**
 * Hands a support message to an email client.
 *
 * <p>Without an attachment the message opens directly in a compose screen
 * (a {@code mailto:} intent); with one, the archive is attached to a send intent.
 */
public final class SupportMail {

    private static final String RECIPIENT = "podpora@pos.example";

    /**
     * Appended to the package name, this must match the authority of the app's FileProvider, or
     * getUriForFile throws.
     */
    private static final String AUTHORITY_SUFFIX = ".backupprovider";

    private static final String ZIP = "application/zip";
    private static final String CHOOSER = "Pošlji podpori";
    private static final String NO_MAIL_APP =
            "Na tej napravi ni nameščenega e-poštnega odjemalca, zato sporočila "
                    + "ni mogoče poslati. Prosimo, pokličite podporo.";
    private static final String MAILTO = "mailto:";

    private SupportMail() {
    }

    /** Whether the device has an email client. */
    public static boolean canSend(Context context) {
        return MailApps.any(context);
    }

    /** The fixed subject with the device id and application version. */
    public static String subject() {
        return "POS_local težava - naprava " + EventLog.deviceId()
                + " - verzija 2.0.7-taxphonetest-DEBUG";
    }

    /** The message body: the typed text, then the register's details. */
    public static String body(Context context, String message) {
        return message + "\n\n--- Podatki o blagajni ---\n"
                + SupportDetails.text(context);
    }

    /**
     * Sends the message, routed to a single email client.
     *
     * @param archive the ZIP to attach, or {@code null} to open a compose screen
     *                with no attachment
     */
    public static void send(Activity activity, String message, File archive) {
        // Without an archive there is nothing to grant access to, so the plain compose intent is
        // used.
        if (archive == null) {
            start(activity, compose(activity, message));
            return;
        }

        Intent send = withAttachment(activity, message, archive);
        List<Intent> targets = MailApps.targets(activity, send);

        // A single client is started directly, skipping the chooser. Several clients are offered
        // in a chooser titled "Pošlji podpori".
        if (!targets.isEmpty()) {
            start(activity, targets.size() == 1
                    ? targets.get(0)
                    : MailApps.chooser(targets, CHOOSER));
            return;
        }

        // Fallback: lets the system present the email clients installed on the device.
        start(activity, MailApps.withSelector(send));
    }

    private static Intent compose(Context context, String message) {
        // Each part is percent-encoded, so characters such as & or ? in the message cannot break
        // the mailto query.
        String uri = MAILTO + Uri.encode(RECIPIENT)
                + "?subject=" + Uri.encode(subject())
                + "&body=" + Uri.encode(body(context, message));

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        // The subject and body are also passed as extras, so a client that ignores the mailto
        // query still receives them.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject());
        intent.putExtra(Intent.EXTRA_TEXT, body(context, message));
        return intent;
    }

    private static Intent withAttachment(Context context, String message, File archive) {
        Uri uri = FileProvider.getUriForFile(
                context, context.getPackageName() + AUTHORITY_SUFFIX, archive);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{RECIPIENT});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject());
        intent.putExtra(Intent.EXTRA_TEXT, body(context, message));
        intent.setType(ZIP);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Grants the receiving client read access to the archive.
        intent.setClipData(ClipData.newRawUri(archive.getName(), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Every route ends here. When no matching client exists, a warning is shown instead of the
     * activity failing to start.
     */
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
        }
    }
}
