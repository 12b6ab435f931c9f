package si.valrinia.POS_local.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The email apps a device can open. Lookups that throw are treated as no mail app.
 */
public final class MailApps {

    private static final String MAILTO = "mailto:";

    private MailApps() {
    }

    /**
     * Any exception from the package lookup counts as no mail app.
     */
    public static boolean any(Context context) {
        try {
            return !packages(context).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies of the intent targeted at each mail package that can handle it.
     */
    public static List<Intent> targets(Context context, Intent send) {
        List<Intent> targets = new ArrayList<>();
        try {
            PackageManager manager = context.getPackageManager();
            for (String mailPackage : packages(context)) {
                Intent targeted = new Intent(send).setPackage(mailPackage);
                // A package can answer mailto without accepting an HTML SEND, so only packages
                // that resolve are kept.
                if (manager.resolveActivity(targeted, 0) != null) {
                    targets.add(targeted);
                }
            }
        } catch (Exception ignored) {
            // degrades to the system picker
        }
        return targets;
    }

    /** Every package that answers a `mailto:` SENDTO intent, in the order the system reports them. */
    public static Set<String> packages(Context context) {
        // The set collapses packages with several mailto activities to one entry, keeping the
        // system's order.
        Set<String> found = new LinkedHashSet<>();
        List<ResolveInfo> answered = context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO)), 0);
        if (answered == null) return found;
        for (ResolveInfo info : answered) {
            if (info.activityInfo != null && info.activityInfo.packageName != null) {
                found.add(info.activityInfo.packageName);
            }
        }
        return found;
    }

    /**
     * A chooser for the first target, with the rest offered as INITIAL_INTENTS.
     */
    public static Intent chooser(List<Intent> targets, String title) {
        // Needs at least one target; an empty list throws here. DocumentMail only calls this with
        // two or more.
        Intent apex = targets.get(0);
        Intent chooser = Intent.createChooser(apex, title);
        List<Intent> rest = targets.subList(1, targets.size());
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, rest.toArray(new Parcelable[rest.size()]));
        // The grant flag is also set on the chooser, so the URI permission reaches whichever app
        // is picked.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooser;
    }

    /**
     * A copy of the intent with its type cleared and a `mailto:` selector set.
     */
    public static Intent withSelector(Intent send) {
        Intent mail = new Intent(send);
        // The type is cleared and the mailto selector decides which apps resolve, while the extras
        // and stream still travel with this intent.
        mail.setType(null);
        mail.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO)));
        return mail;
    }
}
