/*
 * Checks the article form's scan button when the device reports a camera. A click first requests
 * the camera permission under BarcodeScanDialog's request code. Granting it opens a scanner dialog
 * with a preview, and that dialog's close button dismisses it. The permission is granted to the
 * application and the result is delivered by calling onRequestPermissionsResult directly; the
 * looper is then idled so the dialog appears.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.barcode_scanning.BarcodeScanDialog;
import si.valrinia.POS_local.sifranti.ListsSession;

@RunWith(RobolectricTestRunner.class)
public class ArticleFormActivityTest {

    @Test
    public void theScanButtonAsksForTheCameraThenOpensAndClosesTheScanner() {
        ListsSession.login();
        // The camera feature is reported so that the scan button can be shown; the next assert
        // needs it visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Built with no intent, so no extras reach the form.
        ArticleFormActivity form = Robolectric.buildActivity(ArticleFormActivity.class).setup().get();
        View scan = form.findViewById(R.id.article_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());

        scan.performClick();
        // The click only requests the permission; no scanner opens yet.
        assertEquals(BarcodeScanDialog.PERMISSION_REQUEST, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.onRequestPermissionsResult(BarcodeScanDialog.PERMISSION_REQUEST,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scanner = ListsSession.dialog();
        assertNotNull(scanner.findViewById(R.id.scan_preview));

        scanner.findViewById(R.id.scan_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.isShowing());
        // After closing, ListsSession finds no dialog.
        assertTrue(ListsSession.dialog() == null);
    }
}
