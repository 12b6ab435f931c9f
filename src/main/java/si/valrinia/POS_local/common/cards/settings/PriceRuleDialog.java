/*
 * Walks the user from choosing what a rule covers to entering its value, then writes the result
 * into the stored price list. add offers all articles, a category (through pickCategory) or an
 * article. An article is picked by the caller's pickArticle and comes back through forArticle.
 * edit and editBundle reopen the same value dialog preset with the old rule. value builds the kind
 * selector and number fields. save parses them, removes the old rule and any rule with the same
 * target, stores the list with PriceLists.put, and reports success. onChanged runs only after a
 * successful save or a delete.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;

/**
 * Adds, edits and deletes the rules of one price list: a percent discount, a fixed price, or a
 * bundle (pay some, get some free), for all articles, a category or one article.
 */
public final class PriceRuleDialog {

    /**
     * These codes equal each radio button's position and tag in value, so kindOf can map the
     * checked button back to one of them.
     */
    private static final int DISCOUNT = 0, PRICE = 1, BUNDLE = 2;

    private PriceRuleDialog() {
    }

    /** Asks what the rule is for; an article is picked by pickArticle and returns in forArticle. */
    public static void add(final Activity host, final String listId, final Runnable onChanged,
                           final Runnable pickArticle) {
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("Pravilo za")
                .setItems(new String[]{"Vse artikle", "Kategorijo", "Artikel"}, (d, which) -> {
                    // All articles use an empty target, and a new rule starts as a percent
                    // discount.
                    if (which == 0) value(host, listId, PriceRule.SCOPE_ALL, "", DISCOUNT, null, null, onChanged);
                    else if (which == 1) pickCategory(host, listId, onChanged);
                    else pickArticle.run();
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    public static void forArticle(Activity host, String listId, String sifra, Runnable onChanged) {
        value(host, listId, PriceRule.SCOPE_ARTICLE, sifra, DISCOUNT, null, null, onChanged);
    }

    public static void edit(Activity host, String listId, PriceRule rule, Runnable onChanged) {
        // An existing rule opens with its own kind selected.
        value(host, listId, rule.scope, rule.target(), rule.isFixedPrice() ? PRICE : DISCOUNT, rule, null, onChanged);
    }

    public static void editBundle(Activity host, String listId, BundleRule bundle, Runnable onChanged) {
        value(host, listId, bundle.scope, bundle.target(), BUNDLE, null, bundle, onChanged);
    }

    private static void pickCategory(final Activity host, final String listId, final Runnable onChanged) {
        // The names array and the click handler both index this one list, so position which always
        // maps to the category whose name was tapped.
        final List<SifrantCategory> categories = new ArrayList<>(TouchscreenSifrantStore.load().getCategories());
        if (categories.isEmpty()) {
            PriceListText.warn(host, "Ni kategorij.");
            return;
        }
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) names[i] = categories.get(i).getName();
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("Kategorija")
                .setItems(names, (d, which) -> value(host, listId, PriceRule.SCOPE_CATEGORY,
                        categories.get(which).getId(), DISCOUNT, null, null, onChanged))
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private static void value(final Activity host, final String listId, final String scope, final String target,
                              int kind, final PriceRule oldRule, final BundleRule oldBundle, final Runnable onChanged) {
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels: at density 2, the sides get 32 px and the top 16 px.
        int pad = (int) (16 * host.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);

        final RadioGroup kinds = new RadioGroup(host);
        String[] labels = {"Popust (%)", "Cena (€)", "Komplet (plačaš / brezplačno)"};
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(host);
            // Each button needs an id for the RadioGroup to track which one is checked; the tag
            // carries the kind code that kindOf reads.
            b.setId(View.generateViewId());
            b.setText(labels[i]);
            b.setTag(i);
            kinds.addView(b);
            if (i == kind) b.setChecked(true);
        }
        final EditText first = number(host);
        final EditText second = number(host);
        if (oldRule != null) {
            // A fixed price is shown from cents in the same "12,34" form that PriceListText uses;
            // a discount is shown as its plain percentage.
            first.setText(oldRule.isFixedPrice() ? PriceListText.cents(oldRule.priceCents)
                    : String.valueOf(oldRule.discountPct));
        } else if (oldBundle != null) {
            first.setText(String.valueOf(oldBundle.payQty));
            second.setText(String.valueOf(oldBundle.freeQty));
        }
        second.setHint("Brezplačno");
        // The second field, for free items, is shown only for bundles; the listener below keeps
        // this in step as the user changes the kind.
        second.setVisibility(kind == BUNDLE ? View.VISIBLE : View.GONE);
        kinds.setOnCheckedChangeListener((g, id) ->
                second.setVisibility(kindOf(kinds) == BUNDLE ? View.VISIBLE : View.GONE));
        box.addView(kinds);
        box.addView(first);
        box.addView(second);

        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle(PriceListText.target(scope, target))
                .setView(box)
                .setPositiveButton("Shrani", (d, w) -> {
                    // When save fails, it has already shown a warning; the dialog is closed either
                    // way, and onChanged is skipped.
                    if (save(host, listId, scope, target, kindOf(kinds), first.getText().toString(),
                            second.getText().toString(), oldRule, oldBundle)) onChanged.run();
                })
                .setNegativeButton("Prekliči", null);
        // Delete is offered only when an existing rule or bundle is being edited.
        if (oldRule != null || oldBundle != null) {
            builder.setNeutralButton("Izbriši", (d, w) -> {
                // The list is looked up again by id; if it no longer exists, nothing is deleted
                // and onChanged does not run.
                PriceList list = PriceLists.find(listId);
                if (list == null) return;
                if (oldRule != null) list.rules().remove(list.ruleFor(oldRule.scope, oldRule.target()));
                if (oldBundle != null) list.bundles().remove(list.bundleFor(oldBundle.scope, oldBundle.target()));
                PriceLists.put(list);
                onChanged.run();
            });
        }
        DialogStyle.show(builder.create());
    }

    private static boolean save(Activity host, String listId, String scope, String target, int kind,
                                String firstText, String secondText, PriceRule oldRule, BundleRule oldBundle) {
        // The list is read fresh at save time, so changes stored since the dialog opened are kept.
        PriceList list = PriceLists.find(listId);
        if (list == null) return false;
        PriceRule rule = null;
        BundleRule bundle = null;
        try {
            if (kind == BUNDLE) {
                // Both bundle fields must be whole numbers; a blank or decimal entry throws and
                // ends in the warning below.
                bundle = BundleRule.of(scope, target, Integer.parseInt(firstText.trim()),
                        Integer.parseInt(secondText.trim()));
            } else if (kind == PRICE) {
                // When parseDecimal returns null, rule stays null and the warning follows. A
                // parsed 12.345 € becomes 1234.5, which is rounded half-up to 1235 cents.
                // longValueExact throws ArithmeticException for values too large for a long.
                BigDecimal euros = Money.parseDecimal(firstText);
                if (euros != null) rule = PriceRule.fixedPrice(scope, target,
                        euros.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact());
            } else {
                rule = PriceRule.discount(scope, target, Integer.parseInt(firstText.trim()));
            }
        } catch (NumberFormatException | ArithmeticException ignored) {
        }
        if ((rule == null || !rule.isValid()) && (bundle == null || !bundle.isValid())) {
            PriceListText.warn(host, "Vrednost pravila ni veljavna.");
            return false;
        }
        // The edited rule is removed first, so changing its target or kind does not leave the
        // previous rule behind.
        if (oldRule != null) list.rules().remove(list.ruleFor(oldRule.scope, oldRule.target()));
        if (oldBundle != null) list.bundles().remove(list.bundleFor(oldBundle.scope, oldBundle.target()));
        if (rule != null) {
            // Any rule ruleFor finds for the same scope and target is removed, so the new rule
            // takes its place instead of being added next to it.
            list.rules().remove(list.ruleFor(scope, target));
            list.rules().add(rule);
        } else {
            list.bundles().remove(list.bundleFor(scope, target));
            list.bundles().add(bundle);
        }
        PriceLists.put(list);
        return true;
    }

    private static int kindOf(RadioGroup kinds) {
        View checked = kinds.findViewById(kinds.getCheckedRadioButtonId());
        // With no button checked, the kind falls back to a discount.
        return checked == null ? DISCOUNT : (Integer) checked.getTag();
    }

    private static EditText number(Activity host) {
        EditText e = new EditText(host);
        // The decimal flag is needed for prices; the same fields are used for discounts and
        // bundles, where parseInt rejects a fraction.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setHint("Vrednost");
        return e;
    }
}
