/*
 * Settings screen built from cards: stored text fields for the order-number band, the welcome text
 * and the idle timeout; yes/no toggles; category checklists for upsell; picture management; and a
 * testing switch. A picture edit runs as a chain: a dialog picks a category, article or welcome
 * slide, then pictureActions either offers replace or remove or goes straight to choosePicture.
 * choosePicture stores kind, key and label in the pending fields and opens the system document
 * picker. onActivityResult reads and clears those fields and hands the scaling and upload to
 * runChange, which runs them on KioskImageStore's executor. The pending fields are kept in the
 * saved state so a recreated activity can still finish the pick.
 */
package si.valrinia.POS_local.kiosk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.common.cards.settings.StoredChoice;
import si.valrinia.POS_local.common.cards.settings.StoredText;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * The kiosk's own settings: order numbers, the start screen, upsell
 * categories, pictures and testing options.
 */
public class KioskNastavitveActivity extends CardMenuActivity {

    /** Picture key meaning "the next free welcome slide number". */
    private static final String NEXT_WELCOME = "next";
    /**
     * Request code that marks the document picker's result; onActivityResult ignores every other
     * code.
     */
    private static final int REQUEST_PICTURE = 4701;
    /**
     * Bundle keys for the three pending picture fields, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String STATE_KIND = "kiosk_picture_kind";
    private static final String STATE_KEY = "kiosk_picture_key";
    private static final String STATE_LABEL = "kiosk_picture_label";

    @Override protected String screenTitle() { return "Nastavitve kioska"; }

    @Override
    protected List<CardItem> cards() {
        // Subtitles are passed as method references, such as this::categoryPictureCount, rather
        // than as fixed strings, so they can be computed again whenever the card is shown.
        List<CardItem> cards = new ArrayList<>();

        // How the kiosk numbers its orders - every order gets the next
        // number, wrapping around past To.
        List<CardItem> numbers = new ArrayList<>();
        // WHOLE_NUMBER checks each bound on its own, so a To below From can still be stored;
        // KioskNumberRange.of then falls back to its defaults for both bounds.
        numbers.add(StoredText.checked(this, "Od", "kioskcfg_number_from",
                InputType.TYPE_CLASS_NUMBER, String.valueOf(KioskNumberRange.DEFAULT_FROM),
                WHOLE_NUMBER, this::refresh));
        numbers.add(StoredText.checked(this, "Do", "kioskcfg_number_to",
                InputType.TYPE_CLASS_NUMBER, String.valueOf(KioskNumberRange.DEFAULT_TO),
                WHOLE_NUMBER, this::refresh));
        cards.add(CardItem.group("Številke naročil", numbers));

        List<CardItem> screen = new ArrayList<>();
        screen.add(StoredText.checked(this, "Pozdrav na začetnem zaslonu",
                "kioskcfg_welcome", InputType.TYPE_CLASS_TEXT, KioskSettings.welcome(),
                FREE_TEXT, this::refresh));
        // Takes a whole number of at least 1, or an empty field; the hint shown is the current
        // value from KioskSettings.idleSeconds().
        screen.add(StoredText.checked(this, "Preklic neaktivnega naročila (sekunde)",
                "kioskcfg_idle_seconds", InputType.TYPE_CLASS_NUMBER,
                String.valueOf(KioskSettings.idleSeconds()), WHOLE_NUMBER, this::refresh));
        cards.add(CardItem.group("Zaslon", screen));

        List<CardItem> upsell = new ArrayList<>();
        // The toggle stores "NE" or "DA" under its key and starts as off when nothing is stored.
        upsell.add(StoredChoice.toggle("Ponudi dodatke",
                "kioskcfg_upsell", "NE", "DA", false));
        // The trigger and suggestion categories are kept under two separate keys, each as a joined
        // list of category names that pickCategories edits.
        upsell.add(categoriesCard("Po izbiri iz kategorij",
                "kioskcfg_upsell_triggers"));
        upsell.add(categoriesCard("Ponudi iz kategorij",
                "kioskcfg_upsell_suggests"));
        cards.add(CardItem.group("Ponudba dodatkov", upsell));

        List<CardItem> images = new ArrayList<>();
        // Each picture card opens a chain of dialogs; its subtitle counts how many items already
        // have a picture.
        images.add(CardItem.does("Slike kategorij", this::pickCategoryForPicture)
                .withSubtitle(this::categoryPictureCount));
        images.add(CardItem.does("Slike artiklov", this::pickArticleCategory)
                .withSubtitle(this::articlePictureCount));
        images.add(CardItem.does("Pozdravne slike", this::manageWelcomePictures)
                .withSubtitle(this::welcomePictureCount));
        cards.add(CardItem.group("Slike", images));

        List<CardItem> testing = new ArrayList<>();
        testing.add(StoredChoice.toggle("Kartica brez terminala",
                "kioskcfg_test_card", "NE", "DA", false));
        cards.add(CardItem.group("Testiranje", testing));
        return cards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, go back to the entry screen.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) {
            return;
        }
        // Restoring runs only after the session check, because a missing session returns early and
        // the screen is left anyway.
        if (savedInstanceState != null) {
            pendingKind = savedInstanceState.getString(STATE_KIND);
            pendingKey = savedInstanceState.getString(STATE_KEY);
            pendingLabel = savedInstanceState.getString(STATE_LABEL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The document picker's result has to reach a recreated activity too.
        outState.putString(STATE_KIND, pendingKind);
        // Null values are stored as they are, so a screen with no pick under way restores all
        // three fields as null.
        outState.putString(STATE_KEY, pendingKey);
        outState.putString(STATE_LABEL, pendingLabel);
    }

    /** When the screen is left for good, pictures are synced in the background. */
    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only when the activity is going away for good, so a rotation or a
        // trip to the document picker does not start a sync.
        if (isFinishing()) {
            KioskImageStore.syncInBackground(this);
        }
    }

    // ---- pictures -----------------------------------------------------

    private KioskImages images() {
        return KioskImages.get(this);
    }

    private String categoryPictureCount() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        int withPicture = 0;
        for (KioskMenu.Category category : categories) {
            // A category counts as having a picture when the image lookup by its key returns a
            // file rather than null.
            if (images().category(category.key) != null) {
                withPicture++;
            }
        }
        return withPicture + " od " + categories.size() + " kategorij ima sliko";
    }

    private String articlePictureCount() {
        int total = 0;
        int withPicture = 0;
        for (KioskMenu.Category category : KioskMenu.categories()) {
            for (KioskMenu.Tile tile : category.tiles) {
                total++;
                // Article pictures are looked up by TillCatalogue.sifraOf(tile.code); pickArticle
                // and pictureActions use the same key, so the counts, the marks and the uploads
                // all agree.
                if (images().article(TillCatalogue.sifraOf(tile.code)) != null) {
                    withPicture++;
                }
            }
        }
        return withPicture + " od " + total + " artiklov ima sliko";
    }

    private String welcomePictureCount() {
        int slides = images().welcome().size();
        // With zero slides the subtitle says the start screen is a single colour; otherwise it
        // gives the count.
        return slides == 0 ? "Ni slik - začetni zaslon je enobarven" : "Slik: " + slides;
    }

    private void pickCategoryForPicture() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        if (categories.isEmpty()) {
            say("Slike kategorij", "Meni nima kategorij. Kategorije se urejajo na blagajni.");
            return;
        }
        // The labels array follows the order of the categories list, so the tapped index maps
        // straight back to its category.
        String[] labels = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            KioskMenu.Category category = categories.get(i);
            labels[i] = marked(category.name, images().category(category.key) != null);
        }
        new AlertDialog.Builder(this)
                .setTitle("Slike kategorij")
                .setItems(labels, (dialog, which) -> {
                    KioskMenu.Category category = categories.get(which);
                    // "kat" is the kind that pictureActions and KioskImageStore use for category
                    // pictures.
                    pictureActions("kat", category.key, category.name);
                })
                .setNegativeButton("Zapri", null)
                .show();
    }

    private void pickArticleCategory() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        if (categories.isEmpty()) {
            say("Slike artiklov", "Meni nima artiklov. Artikli na zaslonu se urejajo na blagajni.");
            return;
        }
        // The category level shows no picture marks; only the articles in pickArticle are marked.
        String[] labels = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            labels[i] = categories.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("Slike artiklov - kategorija")
                .setItems(labels, (dialog, which) -> pickArticle(categories.get(which)))
                .setNegativeButton("Zapri", null)
                .show();
    }

    /** One category's articles - tiles with a picture are marked. */
    private void pickArticle(KioskMenu.Category category) {
        List<KioskMenu.Tile> tiles = category.tiles;
        String[] labels = new String[tiles.size()];
        for (int i = 0; i < tiles.size(); i++) {
            KioskMenu.Tile tile = tiles.get(i);
            labels[i] = marked(tile.name, images().article(TillCatalogue.sifraOf(tile.code)) != null);
        }
        new AlertDialog.Builder(this)
                .setTitle(category.name)
                .setItems(labels, (dialog, which) -> {
                    KioskMenu.Tile tile = tiles.get(which);
                    pictureActions("art", TillCatalogue.sifraOf(tile.code), tile.name);
                })
                .setNegativeButton("Nazaj", (dialog, which) -> pickArticleCategory())
                .show();
    }

    private void manageWelcomePictures() {
        List<File> slides = images().welcome();
        // One extra slot after the slides holds the add entry, so with two slides index 2 means "+
        // Dodaj sliko".
        String[] labels = new String[slides.size() + 1];
        for (int i = 0; i < slides.size(); i++) {
            labels[i] = "Slika " + (i + 1);
        }
        labels[slides.size()] = "+ Dodaj sliko";
        new AlertDialog.Builder(this)
                .setTitle("Pozdravne slike")
                .setItems(labels, (dialog, which) -> {
                    if (which == slides.size()) {
                        // The slide number is not known yet: NEXT_WELCOME is resolved to a real
                        // number in onActivityResult, once the server's names can be read.
                        choosePicture("pozdrav", NEXT_WELCOME, null);
                        return;
                    }
                    // The key comes from the slide's parsed file name, and a file whose name does
                    // not parse does nothing when tapped.
                    KioskImageNames.Name name = KioskImageNames.parse(slides.get(which).getName());
                    if (name != null) {
                        // The label "Slika n" reflects only the slide's position in the list and
                        // serves only as the dialog title.
                        pictureActions("pozdrav", name.key, labels[which]);
                    }
                })
                .setNegativeButton("Zapri", null)
                .show();
    }

    private static String marked(String label, boolean hasPicture) {
        return hasPicture ? label + "  • ima sliko" : label;
    }

    /** Replace or remove an existing picture; without one, pick a new one right away. */
    private void pictureActions(String kind, String key, String label) {
        // Any kind other than "pozdrav" or "kat" is treated as an article.
        File current;
        if ("pozdrav".equals(kind)) {
            current = welcomeFile(key);
        } else if ("kat".equals(kind)) {
            current = images().category(key);
        } else {
            current = images().article(key);
        }
        // Welcome slides pass a null file label, while categories and articles pass their display
        // name on to the upload.
        String fileLabel = "pozdrav".equals(kind) ? null : label;
        // With no existing picture there is nothing to replace or remove, so the picker opens at
        // once.
        if (current == null) {
            choosePicture(kind, key, fileLabel);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(label)
                .setItems(new String[]{"Zamenjaj sliko", "Odstrani sliko"}, (dialog, which) -> {
                    if (which == 0) {
                        choosePicture(kind, key, fileLabel);
                    } else {
                        confirmRemove(kind, key, label);
                    }
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * Finds a slide by the number parsed from its file name; returns null when no slide has that
     * number.
     */
    private File welcomeFile(String number) {
        for (File slide : images().welcome()) {
            KioskImageNames.Name name = KioskImageNames.parse(slide.getName());
            if (name != null && name.key.equals(number)) {
                return slide;
            }
        }
        return null;
    }

    private void confirmRemove(String kind, String key, String label) {
        new AlertDialog.Builder(this)
                .setTitle("Odstrani sliko")
                .setMessage("Slika \"" + label + "\" bo odstranjena z vseh kioskov.")
                .setPositiveButton("Odstrani", (dialog, which) -> runChange(
                        "Odstranjujem sliko ...",
                        () -> KioskImageStore.remove(this, DataAccessorSingleton.getInstance(),
                                kind, key)))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * Set just before the picker opens and cleared when its result arrives; they carry the target
     * across the trip to the other app.
     */
    private String pendingKind;
    private String pendingKey;
    private String pendingLabel;

    private void choosePicture(String kind, String key, String label) {
        pendingKind = kind;
        pendingKey = key;
        pendingLabel = label;
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be read
        // through a ContentResolver.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            // A device with no document picker gets a message instead of a crash.
            say("Izbira slike", "Na tej napravi ni aplikacije za izbiro datotek.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        // A finishing screen must not open the dialogs runChange shows.
        if (isFinishing()) {
            return;
        }
        // The fields are copied and cleared before the result is checked, so a cancelled pick
        // leaves no stale target for a later result.
        String kind = pendingKind;
        String key = pendingKey;
        String label = pendingLabel;
        pendingKind = null;
        pendingKey = null;
        pendingLabel = null;
        // A cancelled pick, a missing URI, or pending values lost along the way all end here
        // without any change.
        if (resultCode != RESULT_OK || data == null || data.getData() == null
                || kind == null || key == null) {
            return;
        }
        Uri picked = data.getData();
        // The application context is captured for the background work because it stays valid after
        // this activity is gone.
        Context app = getApplicationContext();
        runChange("Nalagam sliko ...", () -> {
            // Reading and scaling the picked image happen inside the change, off the UI thread;
            // kind is passed on to the scaler.
            byte[] jpeg = KioskImageScaler.jpegFrom(app.getContentResolver(), picked, kind);
            IDataAccessor accessor = DataAccessorSingleton.getInstance();
            String target = key;
            if (NEXT_WELCOME.equals(target)) {
                // The server has the names the other kiosks uploaded; the cache
                // remembers this kiosk's own uploads.
                List<String> known = KioskImageStore.list(accessor);
                // When the server list is null it is treated as empty, so the next number is
                // worked out from the cached names alone.
                List<String> names = known != null ? known : new ArrayList<>();
                names.addAll(KioskImageStore.cachedNames(app));
                target = String.valueOf(KioskImageNames.nextWelcomeNumber(names));
            }
            KioskImageStore.upload(app, accessor, kind, target, label, jpeg);
        });
    }

    // ---- helpers ------------------------------------------------------

    /** Runs a slow picture change off the UI thread behind a small progress
     *  dialog; failures are shown as a dialog, and nothing is shown once the
     *  screen is gone. */
    private void runChange(String message, Change change) {
        // The progress dialog cannot be cancelled, so no other dialog can be used while the change
        // runs; it is dismissed only in the UI callback below.
        AlertDialog progress = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .show();
        KioskImageStore.execute(() -> {
            String failure = null;
            try {
                change.run();
            } catch (Throwable t) {
                // Any Throwable becomes a message; one without a message shows its class name, for
                // example NullPointerException.
                failure = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            }
            // An effectively final copy, because failure is reassigned and cannot be captured by
            // the lambda.
            String result = failure;
            runOnUiThread(() -> {
                // Once the activity is finishing or destroyed, all UI work is skipped, including
                // the refresh.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                progress.dismiss();
                if (result != null) {
                    say("Slike", result);
                } else {
                    Toast.makeText(this, "Shranjeno", Toast.LENGTH_SHORT).show();
                }
                // The refresh runs after both success and failure, so the subtitles and marks show
                // what the server now holds.
                refresh();
            });
        });
    }

    /** A slow thing the picture buttons run off the UI thread. */
    private interface Change {
        void run() throws Exception;
    }

    private void say(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("V redu", null).show();
    }

    // ---- upsell categories --------------------------------------------

    private CardItem categoriesCard(String title, String key) {
        // The subtitle reads the stored value each time it is built, so it shows the saved choice
        // after Shrani.
        return CardItem.does(title, () -> pickCategories(title, key))
                .withSubtitle(() -> {
                    List<String> chosen = KioskUpsellRule.split(GPersistentString.Get(key));
                    return chosen.isEmpty() ? "Ni izbrano" : TextUtils.join(", ", chosen);
                });
    }

    /** A checklist of the menu's categories; the chosen names are stored under {@code key}. */
    private void pickCategories(String title, String key) {
        List<String> names = KioskMenu.categoryNames();
        if (names.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage("Meni nima kategorij. Kategorije se urejajo na blagajni.")
                    .setPositiveButton("V redu", null).show();
            return;
        }
        // Checks are matched by name, so stored names no longer in the menu show no box and are
        // dropped on the next save.
        List<String> chosen = KioskUpsellRule.split(GPersistentString.Get(key));
        // The listener updates this array as boxes change; Shrani reads it, and Prekliči simply
        // discards it.
        boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < names.size(); i++) {
            checked[i] = chosen.contains(names.get(i));
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setMultiChoiceItems(names.toArray(new String[0]), checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Shrani", (dialog, which) -> {
                    List<String> picked = new ArrayList<>();
                    for (int i = 0; i < names.size(); i++) {
                        if (checked[i]) picked.add(names.get(i));
                    }
                    // Only the checked names, in menu order, are stored as a joined list,
                    // replacing the previous value.
                    GPersistentString.Set(key, KioskUpsellRule.join(picked));
                    refresh();
                })
                .setNegativeButton("Prekliči", null).show();
    }


    /** Whole numbers only, at least 1; an empty field is accepted. */
    private static final StoredText.Check WHOLE_NUMBER = new StoredText.Check() {
        @Override
        public String normalise(String raw) {
            // A null value becomes an empty string and spaces are trimmed before problem() sees
            // it.
            return raw == null ? "" : raw.trim();
        }

        @Override
        public String problem(String normalised) {
            // An empty field is valid, so a setting can be cleared back to its default.
            if (normalised.isEmpty()) {
                return null;
            }
            try {
                // "12" passes and "0" or "-3" asks for a number above 0; "1.5", letters, or a
                // value beyond int range throw NumberFormatException and ask for a whole number.
                return Integer.parseInt(normalised) >= 1 ? null
                        : "Vpišite število, večje od 0.";
            } catch (NumberFormatException e) {
                return "Vpišite celo število.";
            }
        }
    };

    /** Free text - the checked-field machinery with nothing to complain about. */
    private static final StoredText.Check FREE_TEXT = new StoredText.Check() {
        @Override
        public String normalise(String raw) {
            return raw == null ? "" : raw.trim();
        }

        @Override
        public String problem(String normalised) {
            // Never reports a problem, so any text, even empty, is saved after trimming.
            return null;
        }
    };
}
