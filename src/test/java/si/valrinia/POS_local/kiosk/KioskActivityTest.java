package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.await;
import static si.valrinia.POS_local.kiosk.KioskSession.click;
import static si.valrinia.POS_local.kiosk.KioskSession.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so every test opens its own session.
        KioskSession.close();
    }

    @Test
    public void welcomeScreenPlaysSyncedPicturesAndStaffChangeTheGreeting() throws Exception {
        DataServiceStandIn data = KioskSession.open(folder.getRoot().toPath(), "2030-12-31");
        // Any decodable image will do. A 40 by 30 red bitmap compressed to JPEG gives the bytes to
        // upload.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The object lives in the kiosk image folder under a name built by
        // KioskImageNames.welcome, so the sync lists it as a welcome picture.
        data.put(KioskSession.ACCOUNT, KioskImageStore.FOLDER + "/" + KioskImageNames.welcome(1, 1000L), jpeg.toByteArray());

        Context app = RuntimeEnvironment.getApplication();
        // The sync runs in the background, so the cache is polled until exactly one welcome
        // picture is listed.
        KioskImageStore.syncInBackground(app);
        await(() -> KioskImages.get(app).welcome().size() == 1);

        ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class).setup();
        // The first child of the content view is the screen's root, and every later search starts
        // from it.
        View root = ((ViewGroup) kiosk.get().findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(find(root, KioskSettings.DEFAULT_WELCOME));
        assertNotNull(find(root, "Začni naročilo"));
        // The picture counts as shown once some visible ImageView has a drawable, which may take
        // more than one looper pass.
        await(() -> shownPicture(root) != null);

        // Seven taps on the corner ask for the operator's password; a wrong one is refused.
        View corner = ((ViewGroup) root).getChildAt(1);
        for (int i = 0; i < 7; i++) corner.performClick();
        answerPassword("4321");
        // The wrong password only leaves a toast, so the prompt has to be opened again with
        // another seven taps.
        assertEquals("Napačno geslo", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 7; i++) corner.performClick();
        answerPassword("1234");
        // The right password brings up a list dialog, and item 0 starts the settings activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent next = shadowOf(kiosk.get()).getNextStartedActivity();
        assertEquals(KioskNastavitveActivity.class.getName(), next.getComponent().getClassName());

        KioskNastavitveActivity settings = Robolectric.buildActivity(KioskNastavitveActivity.class, next).setup().get();
        click(settings.getWindow().getDecorView(), "Pozdrav na začetnem zaslonu");
        // The greeting editor is an AppCompat dialog, so it is fetched with ShadowDialog rather
        // than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findView(edit.getWindow().getDecorView(), EditText.class);
        input.setText("Pozdravljeni v Lipi");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving writes the greeting to the persistent key kioskcfg_welcome.
        assertEquals("Pozdravljeni v Lipi", GPersistentString.Get("kioskcfg_welcome"));

        // Back on the welcome screen, which was only stopped meanwhile.
        kiosk.pause().stop().restart().start().resume();
        assertNotNull(find(root, "Pozdravljeni v Lipi"));
    }

    @Test
    public void welcomeScreenSaysWhyItTakesNoOrder() throws Exception {
        KioskSession.open(folder.getRoot().toPath(), "2030-12-31");
        // With no data accessor the screen shows this notice in place of the start button.
        DataAccessorSingleton.setInstance(null);
        View root = ((ViewGroup) Robolectric.buildActivity(KioskActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(find(root, "Kiosk trenutno ne sprejema naročil.\nNi povezave z Birokratom."));
        assertNull(find(root, "Začni naročilo"));
        root.performClick();
        // A tap on the root starts no activity while orders are not taken.
        assertNull(shadowOf((android.app.Activity) root.getContext()).getNextStartedActivity());
    }

    private static void answerPassword(String password) {
        // The password field is found by type inside the dialog's decor view.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        findView(prompt.getWindow().getDecorView(), EditText.class).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handling run, and any toast be posted, before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, returns the first visible ImageView that has a drawable, or null. The
     * visibility of parents is not checked.
     */
    private static ImageView shownPicture(View view) {
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = shownPicture(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first, returns the view itself if it is of the type, else the first match among its
     * descendants, or null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
