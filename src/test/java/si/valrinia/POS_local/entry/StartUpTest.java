/*
 * Checks a cold start under Robolectric. The application object must be BaseApp, and the global
 * context must be set. The entry activity first asks for Bluetooth permission without showing its
 * configuration page. Only after the grant result is delivered does the page appear, with its tax
 * number field and its mode spinner.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.POS_local.BaseApp;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;

/** Job 1: BaseApp, then the launcher behind the Bluetooth permission gate, then the configuration page. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launcherAsksForBluetoothThenShowsTheConfigurationPage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApp);
        assertNotNull(GGlobals.APPLICATION_CONTEXT);

        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[0]);
        // Before the grant the configuration button is not in the view tree at all, so
        // findViewById returns null rather than a hidden view.
        assertNull(activity.findViewById(R.id.Configuration_Zacni_Button));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric does not answer a permission request on its own. So the permissions are
        // granted in the shadow application, and the result is then delivered by hand with the
        // request code that was asked with. Two grant values are passed, but only asked[0] is
        // checked.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.Configuration_Zacni_Button).getVisibility());
        assertNotNull(activity.findViewById(R.id.Configuration_Taxnum_EditText));
        Spinner modes = activity.findViewById(R.id.Configuration_Mode_Spinner);
        // The spinner holds one entry beyond the mode array, so with three modes the count must be
        // 4.
        assertEquals(activity.getResources().getStringArray(R.array.entry_usage_modes).length + 1, modes.getCount());
    }
}
