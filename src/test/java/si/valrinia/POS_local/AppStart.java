package si.valrinia.POS_local;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import si.valrinia.POS_local.entry.EntryActivity;
import stubs.data.DataServiceStandIn;
import stubs.update.UpdateServerStandIn;

/**
 * The start command (README): the host's part only. It starts the stand-ins that the app talks to at start
 * (data service, update server), runs the app in Robolectric from the manifest's launcher with BaseApp as the
 * application, answers the Bluetooth permission question as a user would, then prints the text that the first
 * screen shows and saves a picture of it to target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Path stubs = Path.of(System.getProperty("stubs.dir", "target/stubs"));
        DataServiceStandIn.start(stubs.resolve("data"));
        UpdateServerStandIn.start(stubs.resolve("update"));
        try {
            // setup() takes the activity through create, start and resume, and the permission
            // request that the code reads next is made during that launch.
            ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
            EntryActivity activity = controller.get();
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            // The grant is recorded on the application first, so later permission checks pass. The
            // result callback is then delivered with every requested permission marked granted and
            // the original request code.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
            // Runs the main-thread work queued by the permission result before the screen is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            printTexts(root);

            // The decor view is measured exactly at its current size and then laid out, so the
            // bitmap matches the 800x480dp landscape window set in @Config.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } finally {
            UpdateServerStandIn.stop();
            DataServiceStandIn.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            // Empty text falls back to the hint in brackets, for example an empty field with hint
            // Name prints "[Name]". Nothing is printed when both are empty.
            if (shown.isEmpty() && text.getHint() != null) shown = "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
