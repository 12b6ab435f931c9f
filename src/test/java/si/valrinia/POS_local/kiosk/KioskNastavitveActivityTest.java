/*
 * Adds a welcome picture through the kiosk settings screen and checks it is uploaded and cached. A
 * real PNG is written to disk and handed back as the result of the document picker. The test then
 * waits until the KioskImages index lists it and compares it with the file in the image store
 * folder.
 */
package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.await;
import static si.valrinia.POS_local.kiosk.KioskSession.click;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskNastavitveActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        KioskSession.close();
    }

    @Test
    public void pickedWelcomePictureIsUploadedAndCached() throws Exception {
        // The session lives under a "data" subfolder, so the upload path below starts with it.
        KioskSession.open(folder.newFolder("data").toPath(), "2030-12-31");
        File picked = folder.newFile("slika.png");
        // A real 64×48 PNG is written, so the upload's picture check has valid image bytes to
        // accept.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        KioskNastavitveActivity settings = Robolectric.buildActivity(KioskNastavitveActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), "Pozdravne slike");
        // The first item of the dialog's list starts adding a picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Adding opens the system document picker, whose result is then delivered back with the
        // file's URI.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Native graphics: the legacy shadow takes any bytes for a picture, which the upload's check needs told apart.
        await(() -> KioskImages.get(settings).welcome().size() == 1);
        File[] uploaded = new File(folder.getRoot(), "data/" + KioskSession.ACCOUNT + "/" + KioskImageStore.FOLDER).listFiles();
        assertEquals(1, uploaded.length);
        // The stored file name starts with the welcome prefix followed by "_1_".
        assertTrue(uploaded[0].getName(), uploaded[0].getName().startsWith(KioskImageNames.WELCOME + "_1_"));
        // The cached index and the disk agree on the same file name.
        assertEquals(uploaded[0].getName(), KioskImages.get(settings).welcome().get(0).getName());
    }
}
