/*
 * Turns price-list data into the Slovene texts the price-list screens show, and provides the name
 * prompt and warning dialog those screens use. summary, weekdays, target, shortValue and date
 * format values from PriceList, PriceRule and BundleRule. categoryName and articleName look up
 * display names in the touchscreen sifrant store and the loaded article table. When a lookup
 * fails, they fall back to the raw id or to an empty suffix. askName and warn both go through
 * DialogStyle.show.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.SifrantHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Texts and small prompts shared by the price-list screens. */
public final class PriceListText {

    /** Monday first, as PriceList.weekdayBit(1..7). */
    public static final String[] WEEKDAY_NAMES = {
            "Ponedeljek", "Torek", "Sreda", "Četrtek", "Petek", "Sobota", "Nedelja"};

    /**
     * Indexed by day - 1, the same as WEEKDAY_NAMES.
     */
    private static final String[] SHORT = {"pon", "tor", "sre", "čet", "pet", "sob", "ned"};

    public interface OnName {
        void named(String name);
    }

    private PriceListText() {
    }

    /** One line for the list of price lists: state, buyers and rule count. */
    public static String summary(PriceList list) {
        // An enabled list for two partners with three rules and one bundle reads "Vklopljen · 2
        // partnerjev · 4 pravil".
        StringBuilder s = new StringBuilder(list.enabled ? "Vklopljen" : "Izklopljen");
        s.append(" · ").append(list.allBuyers ? "vsi kupci"
                : list.partnerCodes().size() + " partnerjev");
        s.append(" · ").append(list.rules().size() + list.bundles().size()).append(" pravil");
        // The validity range is shown only when at least one end is set; a missing end shows as
        // "…". For example, only an end date gives "… – d. M. yyyy".
        if (!list.validFrom().isEmpty() || !list.validTo().isEmpty()) {
            s.append(" · ").append(list.validFrom().isEmpty() ? "…" : date(list.validFrom()))
                    .append(" – ").append(list.validTo().isEmpty() ? "…" : date(list.validTo()));
        }
        return s.toString();
    }

    /** Asks for a non-blank name; a blank one is refused with a warning. */
    public static void askName(final Activity host, String title, String initial, final OnName onName) {
        final EditText input = new EditText(host);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(initial == null ? "" : initial);
        input.setSelection(input.getText().length());
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("Shrani", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A builder button closes the dialog before this runs, so a blank name shows
                    // the warning and the user has to open the prompt again.
                    if (name.isEmpty()) {
                        warn(host, "Ime ne sme biti prazno.");
                        return;
                    }
                    onName.named(name);
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /** "vsak dan" for 0 (no restriction), else the short names of the chosen days. */
    public static String weekdays(int mask) {
        if (mask == 0) return "Vsak dan";
        StringBuilder s = new StringBuilder();
        for (int day = 1; day <= 7; day++) {
            // A mask holding weekdayBit(1) and weekdayBit(3) gives "pon, sre", always listed
            // Monday first.
            if ((mask & PriceList.weekdayBit(day)) != 0) {
                if (s.length() > 0) s.append(", ");
                s.append(SHORT[day - 1]);
            }
        }
        return s.toString();
    }

    public static void warn(Activity host, String message) {
        DialogStyle.show(new AlertDialog.Builder(host)
                .setMessage(message)
                .setPositiveButton("V redu", null)
                .create());
    }

    public static String target(PriceRule rule) {
        return target(rule.scope, rule.target());
    }

    /** What a rule applies to: all articles, a category (by its id) or an article (by its code). */
    public static String target(String scope, String target) {
        // Any scope that is neither category nor article, null included, is shown as "Vsi
        // artikli".
        if (PriceRule.SCOPE_CATEGORY.equals(scope)) return "Kategorija " + categoryName(target);
        if (PriceRule.SCOPE_ARTICLE.equals(scope)) return "Artikel " + target + articleName(target);
        return "Vsi artikli";
    }

    static String categoryName(String id) {
        // Any failure while loading the store is swallowed, and the raw id is shown instead.
        try {
            for (SifrantCategory c : TouchscreenSifrantStore.load().getCategories()) {
                if (c.getId().equals(id)) return c.getName();
            }
        } catch (Exception ignored) {
        }
        return id;
    }

    /** " Naziv" of the loaded article with this code, or "" when it is not loaded. */
    static String articleName(String code) {
        try {
            // A null map, meaning no articles are loaded yet, is treated like a code that is not
            // found.
            Row row = GGlobals.articleBySifra == null ? null : GGlobals.articleBySifra.get(code);
            // The leading space lets the name follow the code directly, as in "Artikel 123 Kava".
            if (row != null) return " " + new SifrantHelper(GGlobals.sifrantArtiklovHeaderRow).GetValue(row, "Naziv").trim();
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String shortValue(PriceRule rule) {
        if (rule.isFixedPrice()) return cents(rule.priceCents) + " €";
        // A discount rule with no percentage set shows as "−0 %".
        return "−" + (rule.discountPct == null ? 0 : rule.discountPct) + " %";
    }

    public static String shortValue(BundleRule bundle) {
        // Pay 2 and get 1 free reads "3 za 2".
        return (bundle.payQty + bundle.freeQty) + " za " + bundle.payQty;
    }

    static String cents(long cents) {
        // The cents are split into euros and a two-digit remainder: 1234 gives "12,34" and 5 gives
        // "0,05".
        return String.format(Locale.ROOT, "%d,%02d", cents / 100, Math.abs(cents % 100));
    }

    /** yyyy-MM-dd shown as d. M. yyyy. */
    public static String date(String isoDate) {
        // A null date gives "", and a string that is not exactly 10 characters comes back
        // unchanged.
        if (isoDate == null || isoDate.length() != 10) return isoDate == null ? "" : isoDate;
        try {
            // parseInt drops leading zeros, so day "05" and month "03" become "5. 3. yyyy".
            // Non-digits in those places return the input unchanged.
            return Integer.parseInt(isoDate.substring(8, 10)) + ". "
                    + Integer.parseInt(isoDate.substring(5, 7)) + ". " + isoDate.substring(0, 4);
        } catch (NumberFormatException e) {
            return isoDate;
        }
    }
}
