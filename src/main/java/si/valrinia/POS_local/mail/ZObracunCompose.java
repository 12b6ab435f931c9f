/*
 * After a Z report closes, builds its text, subject and attachment name, wraps the text as HTML
 * and hands everything to DocumentMail.openQuietly for the configured recipients. subject and
 * fileName are public, and both tell an X report (id 0) apart from a numbered Z report.
 */
package si.valrinia.POS_local.mail;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.obracun.Obracun;
import si.valrinia.POS_local.obracun.ZObracunText;

/** Opens an email compose window for a just-closed Z report. */
public final class ZObracunCompose {

    private ZObracunCompose() {
    }

    /**
     * Does nothing without configured recipients. Every failure is swallowed here.
     */
    public static void afterClosing(Activity activity, Obracun obracun) {
        // The configured recipients are only split and deduplicated here; malformed tokens are not
        // filtered out.
        List<String> recipients = MailRecipients.split(ZObracunMailSettings.recipients());
        if (recipients.isEmpty()) return;

        try {
            String text = ZObracunText.of(activity.getApplicationContext(),
                    obracun, GPersistentFursData.Get("printing"));
            String subject = subject(obracun);
            // The same text serves as the plain body and as the HTML transcript, escaped as one
            // string with no QR lines.
            DocumentMail.openQuietly(activity, subject, text, DocumentHtml.of(subject, text),
                    fileName(obracun), recipients);
        } catch (Exception ignored) {
            // keep the Z obračun
        }
    }

    /** Report type and number, plus the date and device id when known. */
    public static String subject(Obracun obracun) {
        StringBuilder subject = new StringBuilder(
                obracun.getId() == 0 ? "X obračun" : "Z obračun št. " + obracun.getNumber());
        Date date = obracun.getDate();
        if (date != null) {
            // The date uses the dd.MM.yyyy pattern and is left out when null.
            subject.append(" - ").append(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date));
        }
        String device = EventLog.deviceId();
        // The device suffix is added only when EventLog reports a non-empty id.
        if (!device.isEmpty()) {
            subject.append(" - naprava ").append(device);
        }
        return subject.toString();
    }

    public static String fileName(Obracun obracun) {
        // Report number 7 gives "Z_obracun_7.html", and an X report gives "X_obracun.html".
        return DocumentMail.fileName(obracun.getId() == 0 ? "X_obracun" : "Z_obracun_" + obracun.getNumber());
    }
}
