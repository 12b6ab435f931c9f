/*
 * Builds the scanner settings screen. The camera toggle stores "IZKLOPI" or "VKLOPI" under
 * "kamera". When it changes, onCameraSwitched may warn and then rebuilds, so the mode toggle and
 * speed slider appear or vanish with the camera state. The slider reads GGlobals.scaningSpeed and
 * saves through ScanningSpeed.
 */
package si.valrinia.POS_local.common.cards.settings;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The scanning settings: the camera switch and, while it is on, the scan mode and speed.
 */
public class NastavitveSkeniranjaActivity extends CardMenuActivity {

    private static final String KEY_CAMERA = "kamera";
    private static final String ON  = "VKLOPI";
    private static final String OFF = "IZKLOPI";

    /// Device model that needs scanning enabled in its own settings.
    private static final String SCANNER_IS_THE_DEVICE = "M3-SL10";

    @Override
    protected String screenTitle() {
        return "Nastavitve skenerja";
    }

    @Override
    protected java.util.List<CardItem> cards() {
        java.util.List<CardItem> cards = new java.util.ArrayList<>();

        cards.add(StoredChoice.toggle("Kamera", KEY_CAMERA, OFF, ON, true,
                new Runnable() {
                    @Override public void run() {
                        onCameraSwitched();
                    }
                }));

        // These rows are built only while the camera is on, which is why switching the camera
        // calls rebuild.
        if (cameraIsOn()) {
            cards.add(StoredChoice.toggle("Skeniraj z gumbom", "kameramode",
                    "VEDNO", "GUMB", false)
                    .withSubtitle("Sicer skenira ves čas"));

            // The range runs from 500 to 5000, with the low end labelled "Hitro" and the high end
            // "Počasi". ScanningSpeed.describe turns each value into the text shown for it.
            cards.add(CardItem.slider("Hitrost skeniranja", 500, 5000, "Hitro", "Počasi",
                    new CardItem.SliderLabel() {
                        @Override public String of(int value) {
                            return ScanningSpeed.describe(value);
                        }
                    },
                    new CardItem.Selection() {
                        @Override public int read() {
                            return GGlobals.scaningSpeed;
                        }
                    },
                    new CardItem.OnChosen() {
                        @Override public void chosen(int value) {
                            ScanningSpeed.save(value);
                        }
                    }));
        }

        return cards;
    }

    /**
     * Whether the camera scanner is switched on.
     */
    public static boolean cameraIsOn() {
        // Only the exact value "IZKLOPI" counts as off, and any other stored value counts as on.
        return !GPersistentString.Get(KEY_CAMERA).equals(OFF);
    }

    /**
     * Warns on the scanner device that scanning must be enabled in the device settings once
     * the camera is switched off, then rebuilds the screen.
     */
    private void onCameraSwitched() {
        // The warning appears only after switching off, and only when GGlobals.deviceModel equals
        // the model constant exactly.
        if (!cameraIsOn() && GGlobals.deviceModel.equals(SCANNER_IS_THE_DEVICE)) {
            AlertDialog alert =
                new AlertDialog.Builder(this)
                    .setTitle("Opozorilo")
                    .setMessage("Za nadaljnjo uporabo aplikacije v nastavitvah naprave "
                              + "omogočite skeniranje!")
                    .setPositiveButton("OK", null)
                    .create();
            DialogStyle.show(alert);
        }
        rebuild();
    }
}
