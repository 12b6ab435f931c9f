package si.valrinia.POS_local.kiosk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * The kiosk's menu: one tile per article, grouped by category, read from the touchscreen
 * assortment.
 *
 * Hidden tiles, missing tiles, tiles without a code and tiles without a default price are
 * skipped; categories left without tiles are dropped.
 */
final class KioskMenu {

    private KioskMenu() {}

    /** A sellable tile. */
    static final class Tile {
        final String code;
        final String name;
        final String category;
        final BigDecimal price;

        Tile(String code, String name, String category, BigDecimal price) {
            this.code = code;
            this.name = name;
            this.category = category;
            this.price = price;
        }
    }

    /** A named group of tiles, with the colour it was set up with. */
    static final class Category {
        /** The key this category's picture is filed under. */
        final String key;
        final String name;
        final String color;
        final List<Tile> tiles;

        Category(String key, String name, String color, List<Tile> tiles) {
            this.key = key;
            this.name = name;
            this.color = color;
            this.tiles = tiles;
        }
    }

    /** The assortment, in the order the tiles were arranged, minus what the kiosk must not sell.
     *  An empty list means nothing sellable has been set up. */
    static List<Category> categories() {
        // Reloads the assortment and looks up every price on each call; categoryNames() and
        // named() each trigger a full pass.
        List<Category> result = new ArrayList<>();
        TouchscreenSifrant assortment = TouchscreenSifrantStore.load();
        if (assortment == null || assortment.getCategories() == null) return result;

        for (SifrantCategory category : assortment.getCategories()) {
            // A hidden category hides all its tiles, whatever their own flags.
            if (category == null || category.isHidden() || category.getTiles() == null) continue;
            List<Tile> tiles = new ArrayList<>();
            for (SifrantTile tile : category.getTiles()) {
                if (tile == null || tile.isHidden() || tile.isMissing()) continue;
                String code = tile.getCode();
                if (code == null) continue;
                BigDecimal price = TillCatalogue.defaultPrice(code);
                // A tile without a default price cannot be sold.
                if (price == null) continue;
                // Tile.category holds the category name, not its picture key.
                tiles.add(new Tile(code, label(tile), category.getName(), price));
            }
            if (!tiles.isEmpty()) {
                result.add(new Category(imageKey(category), category.getName(), category.getColor(),
                        tiles));
            }
        }
        return result;
    }

    /** What the kiosk files each category's picture under: the server key, or the id when
     *  there is none. */
    private static String imageKey(SifrantCategory category) {
        // A server key of only whitespace counts as none.
        String serverKey = category.getServerKey().trim();
        if (!serverKey.isEmpty()) return serverKey;
        // Neither key nor id gives an empty key, and KioskImages.category() answers null for an
        // empty key.
        return category.getId() == null ? "" : category.getId();
    }

    /** Every category name that has at least one sellable tile. */
    static List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (Category cat : categories()) names.add(cat.name);
        return names;
    }

    /** The categories whose names are given, in menu order; names no longer in the assortment
     *  are dropped. */
    static List<Category> named(Collection<String> names) {
        List<Category> result = new ArrayList<>();
        for (Category cat : categories()) {
            // Matching is by name, so two categories with the same name are both returned.
            if (names.contains(cat.name)) result.add(cat);
        }
        return result;
    }

    /** What the tile is called: its own label if there is one, the code if not. */
    private static String label(SifrantTile tile) {
        String label = tile.getLabel();
        // The code is not null here, since categories() skips tiles without one. A label is
        // trimmed before use.
        if (label == null || label.trim().isEmpty()) return tile.getCode();
        return label.trim();
    }
}
