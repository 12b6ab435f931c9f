/*
 * Writes an HTML attachment to the app cache, exposes it through a FileProvider URI and starts an
 * ACTION_SEND intent with the subject, plain-text body, optional recipients and the attachment.
 * open reports a missing mail app or a failure in dialogs. openQuietly skips an activity that is
 * finishing and swallows every failure. start tries Gmail first, then the apps from MailApps,
 * launching one directly, a chooser, or a mailto selector.
 */
package si.valrinia.POS_local.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import si.valrinia.POS_local.error_handling.Utility;

/** Emails a report body with an HTML attachment. */
public final class DocumentMail {

    public static final String NO_MAIL_APP = "Na tej napravi ni nameščenega e-poštnega odjemalca.";

    /**
     * Appended to the package name to form the FileProvider authority, which must match the
     * provider registered for the app, or getUriForFile throws.
     */
    private static final String AUTHORITY_SUFFIX = ".backupprovider";

    /**
     * Attachments are written under getCacheDir()/document_mail.
     */
    private static final String DIRECTORY = "document_mail";

    private static final String HTML = "text/html";

    private static final String GMAIL = "com.google.android.gm";

    private static final String CHOOSER = "Pošlji na email";

    private DocumentMail() {
    }

    /**
     * Opens a mail app; a missing mail app shows a warning.
     */
    public static void open(Activity activity, String subject, String plainText, String html,
                            String attachmentName, List<String> recipients) {
        // Checked before anything is written, so no attachment file is created when no mail app
        // exists.
        if (!MailApps.any(activity)) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
            return;
        }
        try {
            start(activity, intent(activity, subject, plainText, html, attachmentName, recipients));
        } catch (ActivityNotFoundException e) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
        } catch (Exception e) {
            Utility.showErrorDialog(activity, "E-pošte ni bilo mogoče pripraviti.", e);
        }
    }

    /**
     * Like {@link #open} but without any dialogs; failures are ignored.
     */
    public static void openQuietly(Activity activity, String subject, String plainText, String html,
                                   String attachmentName, List<String> recipients) {
        // A finishing activity is skipped so that no mail app is launched from a screen that is
        // closing.
        if (activity.isFinishing() || !MailApps.any(activity)) return;
        try {
            start(activity, intent(activity, subject, plainText, html, attachmentName, recipients));
        } catch (Exception ignored) {
            // automatic mail is best effort
        }
    }

    /** An ASCII-only attachment name ending in .html. */
    public static String fileName(String base) {
        // Only č, š and ž are transliterated. For example, "Z obračun št. 5" becomes
        // "Z_obracun_st._5.html", and an input left empty after cleanup becomes "dokument.html".
        String ascii = base.replace('č', 'c').replace('Č', 'C')
                .replace('š', 's').replace('Š', 'S')
                .replace('ž', 'z').replace('Ž', 'Z');
        String clean = ascii.trim().replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^_+|_+$", "");
        return (clean.isEmpty() ? "dokument" : clean) + ".html";
    }

    private static Intent intent(Activity activity, String subject, String plainText, String html,
                                 String attachmentName, List<String> recipients) throws IOException {
        // The file is written before the URI is made, so the URI points at existing content. The
        // same name overwrites the previous attachment.
        File attachment = write(activity, attachmentName, html);
        Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + AUTHORITY_SUFFIX, attachment);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(HTML);
        // EXTRA_EMAIL is added only when there are recipients, so an empty list leaves the address
        // field for the user.
        if (!recipients.isEmpty()) {
            send.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        }
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, plainText);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData, together with the read-grant flag, lets the receiving app open the content
        // URI.
        send.setClipData(ClipData.newRawUri(attachment.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    private static File write(Activity activity, String attachmentName, String html) throws IOException {
        File dir = new File(activity.getCacheDir(), DIRECTORY);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Mape za priponko ni bilo mogoče ustvariti.");
        }
        // attachmentName is used as the file name as given, and FileOutputStream truncates an
        // existing file with that name.
        File file = new File(dir, attachmentName);
        OutputStream out = new FileOutputStream(file);
        try {
            // Encoded as UTF-8 to match the charset declared in the page's meta tag.
            out.write(html.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
        return file;
    }

    private static void start(Activity activity, Intent send) {
        // Sends to Gmail directly when resolveActivity finds it able to handle this intent.
        Intent gmail = new Intent(send).setPackage(GMAIL);
        if (activity.getPackageManager().resolveActivity(gmail, 0) != null) {
            activity.startActivity(gmail);
            return;
        }
        List<Intent> targets = MailApps.targets(activity, send);
        if (targets.isEmpty()) {
            // When no targeted mail app resolves, the selector limits the send to mailto handlers
            // while keeping the extras.
            activity.startActivity(MailApps.withSelector(send));
        } else if (targets.size() == 1) {
            activity.startActivity(targets.get(0));
        } else {
            // Several apps resolve, so the first becomes the chooser target and the rest are
            // offered as initial intents.
            activity.startActivity(MailApps.chooser(targets, CHOOSER));
        }
    }
}
