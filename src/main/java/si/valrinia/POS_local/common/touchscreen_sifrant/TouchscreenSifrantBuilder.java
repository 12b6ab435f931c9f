package si.valrinia.POS_local.common.touchscreen_sifrant;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.TouchscreenElement;

/**
 * Builds the manager sifrant from a raw touchscreen config: one category per category element, one tile
 * per child of it.  Each category gets a fresh UUID as its id and a server key that identifies it on
 * the server.
 */
public class TouchscreenSifrantBuilder {
    /** Element value that marks a category. */
    public static final int CATEGORY_ELEMENT = 0;

    /** Prefix of the synthetic server key of a page that has no Sifra of its own. */
    public static final String PAGE_KEY_PREFIX = "page:";

    public static TouchscreenSifrant buildFrom(String rawTouchscreen) {
        // Every build gives categories fresh UUIDs, so two builds of one config differ in ids;
        // match them by server key instead.
        TouchscreenSifrant sifrant = new TouchscreenSifrant();
        sifrant.setSchemaVersion(TouchscreenSifrant.SCHEMA_VERSION);
        // The hash covers the raw text, so any textual change, even whitespace, gives a new hash.
        sifrant.setServerTouchscreenHash(hash(rawTouchscreen));
        // Snapshot of the codes at build time; later article changes do not update it.
        sifrant.setKnownArticleCodes(currentArticleCodes());
        // Unparseable input still produces a sifrant, with its hash and codes but no categories.
        for (TouchscreenElement element : categoryElements(parse(rawTouchscreen))) {
            sifrant.getCategories().add(toCategory(element));
        }
        return sifrant;
    }

    /** A category root is an element-0 row. */
    public static boolean isCategory(TouchscreenElement element) {
        return element.getElement() == CATEGORY_ELEMENT;
    }

    /**
     * The category elements of the config.  When no element is marked as a category, every element
     * with children is treated as one.
     */
    public static List<TouchscreenElement> categoryElements(List<TouchscreenElement> roots) {
        List<TouchscreenElement> out = new ArrayList<>();
        for (TouchscreenElement element : roots) {
            if (isCategory(element)) out.add(element);
        }
        // The fallback runs only when nothing is marked; if any element is marked, unmarked ones
        // with children are ignored.
        if (out.isEmpty()) {
            for (TouchscreenElement element : roots) {
                if (element.getChildren() != null && element.getChildren().size() > 0) out.add(element);
            }
        }
        return out;
    }

    public static List<TouchscreenElement> parse(String rawTouchscreen) {
        // Never returns null: null, empty, malformed or JSON-null input all give an empty list, so
        // callers cannot tell empty from broken.
        if (rawTouchscreen == null || rawTouchscreen.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<TouchscreenElement>>() {
            }.getType();
            List<TouchscreenElement> parsed = GsonProvider.get().fromJson(rawTouchscreen, type);
            return parsed == null ? new ArrayList<TouchscreenElement>() : parsed;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static SifrantCategory toCategory(TouchscreenElement element) {
        SifrantCategory category = new SifrantCategory(
                UUID.randomUUID().toString(), serverKeyOf(element), element.getOpis(), element.getnCol());
        if (element.getChildren() != null) {
            for (TouchscreenElement child : element.getChildren()) {
                // Tiles follow the children's order.
                SifrantTile tile = new SifrantTile(child.getSifra(), child.getOpis());
                // Set once at build time; it changes only when the sifrant is rebuilt.
                tile.setMissing(isMissing(tile.getCode()));
                category.getTiles().add(tile);
            }
        }
        return category;
    }

    /**
     * The server identity of a page: its trimmed Sifra, else a key synthesized from its column, else its
     * trimmed description.
     */
    public static String serverKeyOf(TouchscreenElement element) {
        String sifra = element.getSifra();
        if (sifra != null && !sifra.trim().isEmpty()) return sifra.trim();
        // E.g. no Sifra and column 3 gives "page:3"; column 0 or below falls through to the
        // description.
        if (element.getnCol() > 0) return PAGE_KEY_PREFIX + element.getnCol();
        // Last resort only: neither a Sifra nor a column, so matching can never survive a rename.
        String opis = element.getOpis();
        // Pages with no Sifra, no positive column and no description all get "" as their key.
        return opis == null ? "" : opis.trim();
    }

    public static boolean isMissing(String articleCode) {
        // Until the article lookup is ready nothing is reported missing.
        if (!GGlobals.articleLookupReady()) return false;
        return !GGlobals.articleExists(articleCode);
    }

    private static List<String> currentArticleCodes() {
        List<String> codes = new ArrayList<>();
        // A null map yields an empty list, never null.
        if (GGlobals.articleBySifra != null) {
            codes.addAll(GGlobals.articleBySifra.keySet());
        }
        return codes;
    }

    public static String hash(String content) {
        if (content == null) content = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(content.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters in all; a negative byte prints
            // unsigned, e.g. -1 as "ff".
            for (byte b : bytes) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (Exception e) {
            // Fallback: two contents of different length still differ.
            return "len" + content.length();
        }
    }
}
