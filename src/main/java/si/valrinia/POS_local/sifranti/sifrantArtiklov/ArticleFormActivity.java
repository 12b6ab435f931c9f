package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.barcode_scanning.BarcodeScanDialog;
import si.valrinia.POS_local.barcode_scanning.Ean;
import si.valrinia.POS_local.barcode_scanning.OnBarcode;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.form.ChipChoice;
import si.valrinia.POS_local.common.form.FlowRow;
import si.valrinia.POS_local.common.form.FormField;
import si.valrinia.POS_local.common.form.Forms;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;

/**
 * Creates a new article or edits an existing one.
 *
 * <p>The edited record, the chosen category and, when toggled, the active
 * switch go back to the caller as result extras.</p>
 */
public class ArticleFormActivity extends AppCompatActivity {
    public static final String EXTRA_ARTICLE = "EXTRAARTICLEARTICLEFORMACTIVITY";
    public static final String EXTRA_CATEGORY = "EXTRACATEGORYARTICLEFORMACTIVITY";

    /** Sent back only when the switch was shown and toggled. */
    public static final String EXTRA_ACTIVE = "EXTRAACTIVEARTICLEFORMACTIVITY";

    /** The article's id when editing, and 0 when creating. */
    public static final String EXTRA_ARTICLE_ID = "EXTRAARTICLEIDARTICLEFORMACTIVITY";

    /** First entry of the category spinner. */
    private static final String NO_CATEGORY = "Brez kategorije";
    private static final String NEW_CATEGORY = "+ Nova kategorija\u2026";
    private static final String MANY_CATEGORIES = "V ve\u010d kategorijah. Uredite v \u0160ifranti > Kategorije.";
    private static final String UNNAMED_CATEGORY = "(brez imena)";

    /**
     * The statutory VAT rates, offered first. Other rates the catalogue uses
     * are added after them by {@link #taxRateInput}.
     */
    private static final String[] STATUTORY_TAX_RATES = {"22", "9,5", "5", "0"};

    /** Units always offered in the unit spinner. */
    private static final String[] COMMON_UNITS = {"kos", "kg", "l", "m"};

    /** Unit preselected for a new article. */
    private static final String DEFAULT_UNIT = "kos";

    /** First entry of the unit spinner, for an article without a unit. */
    private static final String NO_UNIT = "Brez enote";

    /** Last entry of the unit spinner; asks for a new unit. */
    private static final String NEW_UNIT = "+ Nova enota\u2026";

    private ArticleRecord article;     // null when creating

    /** Whether the article showed on the touchscreen when the form opened. */
    private boolean initialActive = true;

    /** How many touchscreen categories hold this article. */
    private int tilesHeld;

    /** Set when the article may not be renamed because it was sold this year. */
    private boolean nameLocked;

    /** The form as opened, compared to tell whether anything changed. */
    private String initial;

    private EditText name;

    /** The tax rate chips. */
    private ChipChoice taxRate;
    private EditText price;
    private EditText barcode;

    /** The barcode scanner, or null when scanning is not available. */
    private BarcodeScanDialog scanner;

    /** The unit spinner. */
    private UnitInput unit;
    private SwitchCompat active;

    /** Holds {@link #active}; shown only when the article is placed on the touchscreen. */
    private View activeBlock;

    /** The category input, or null when several categories hold the article. */
    private CategoryInput category;

    private View codeBlock;

    /** The top row: the code, and the switch when it shows. */
    private View topRow;
    private View save;

    // Hint or error line under each field.
    private FormField nameField;
    private FormField priceField;
    private FormField taxField;
    private FormField barcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long id = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0L);
        article = id == 0L ? null : store().getById(id);
        // An id was given, but the record is no longer in the store.
        if (id != 0L && article == null) {            // deleted elsewhere meanwhile
            toast("Artikla ni ve\u010d.");
            finish();
            return;
        }

        if (article == null) {
            // Only a new article opens with the keyboard up, resizing the layout so the fields
            // stay visible.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setContentView(R.layout.activity_article_form);
        ScreenHeader.bind(this, article == null ? "Nov artikel" : "Uredi artikel");

        // Every input's change refreshes the form.
        final Runnable changed = new Runnable() {
            @Override public void run() { refresh(); }
        };

        topRow        = findViewById(R.id.article_top_row);
        codeBlock     = findViewById(R.id.article_code_block);
        activeBlock   = findViewById(R.id.article_active_block);
        active        = findViewById(R.id.article_active);
        name          = findViewById(R.id.article_name);
        price         = findViewById(R.id.article_price);
        barcode       = findViewById(R.id.article_barcode);
        save          = findViewById(R.id.form_save);
        nameField     = new FormField(findViewById(R.id.article_name_row),
                (TextView) findViewById(R.id.article_name_hint));
        priceField    = new FormField(findViewById(R.id.article_price_row),
                (TextView) findViewById(R.id.article_price_hint));
        // The tax chips have no row to mark, only a hint.
        taxField      = new FormField(null,
                (TextView) findViewById(R.id.article_tax_hint));
        barcodeField  = new FormField(findViewById(R.id.article_barcode_row),
                (TextView) findViewById(R.id.article_barcode_hint));

        if (article == null) {
            codeBlock.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.article_code)).setText(article.getCode());
            name.setText(article.getName());
            price.setText(article.getPrice());
            barcode.setText(article.getBarcode());
            // An article sold this year may keep its name locked, as the locks decide.
            boolean sold = OrderStore.Factory.getStore(this)
                    .articleCodesSoldThisYear().contains(article.getCode().trim());
            nameLocked = !SifrantLocks.current().canRenameArticle(sold);
            name.setEnabled(!nameLocked);
        }
        taxRateInput(article == null ? "" : article.getTaxRate(), changed);
        // A new article starts with the default unit.
        unit = new UnitInput((Spinner) findViewById(R.id.article_unit),
                article == null ? DEFAULT_UNIT : article.getUnit(), changed);
        category = categoryInput(changed);
        activeSwitch(changed);

        Forms.onChange(changed, name, price, barcode);
        // Normalises the price when the field loses focus.
        price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus normalises, so typing is never rewritten mid-entry. An empty
                // normalised result leaves the text as typed. The text is set only when it
                // differs, which avoids a needless change event.
                if (hasFocus) return;
                String typed = ArticleRowMapper.normalisePrice(price.getText().toString());
                if (!typed.isEmpty() && !typed.equals(price.getText().toString()))
                    price.setText(typed);
            }
        });

        scanButton();

        // A new article starts on the name.
        if (article == null) name.requestFocus();

        View.OnClickListener abandon = new View.OnClickListener() {
            @Override public void onClick(View v) { leave(); }
        };
        findViewById(R.id.form_cancel).setOnClickListener(abandon);
        findViewById(R.id.screen_header_back).setOnClickListener(abandon);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onSave(); }
        });

        // The snapshot is taken after every input is filled. Until then initial is null and
        // isDirty stays false, so refreshes fired during setup keep save disabled.
        initial = snapshot();
        refresh();
    }

    /** Back leaves the same way as the cancel buttons. */
    @Override
    public void onBackPressed() {
        leave();
    }

    /** Pauses the scanner while the form is hidden. */
    @Override
    protected void onPause() {
        super.onPause();
        // scanner is null when scanning is not available.
        if (scanner != null) scanner.onPause();
    }

    /** Forwards because {@link BarcodeScanDialog} works by it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (scanner != null) scanner.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void leave() {
        Forms.leave(this, isDirty());
    }

    /** Whether anything on the form differs from what it showed when opened. */
    private boolean isDirty() {
        // This is false before the opening snapshot exists.
        return initial != null && !initial.equals(snapshot());
    }

    private String snapshot() {
        // One line per input. Comparing this text to the opening one tells whether anything
        // changed. When the category input is absent, its line is empty.
        return Forms.text(name) + "\n" + Forms.text(price) + "\n" + taxValue() + "\n"
                + Forms.text(barcode) + "\n" + unit.value() + "\n"
                + (category == null ? "" : String.valueOf(category.position())) + "\n"
                + active.isChecked();
    }

    // ---------------------------------------------------------------------- state

    /**
     * Updates the hints and the save button after a change.
     *
     * <p>An error is cleared once its field has a value; an empty field is not
     * reported until saving.</p>
     */
    private void refresh() {
        // A locked name shows its note instead of any error.
        if (nameLocked) {
            nameField.note("Artikel je bil letos \u017ee prodan, zato naziva ni "
                    + "mogo\u010de spremeniti.");
        } else if (!Forms.text(name).isEmpty()) {
            nameField.clear();
        }
        // An error is cleared once a rate is chosen. A missing rate is not reported until saving.
        if (!taxValue().isEmpty()) taxField.clear();

        priceHint();
        barcodeHint();

        showActiveBlock();
        Forms.enableSave(save, isDirty());
    }

    /** Shows the net price and the VAT contained in the price. */
    private void priceHint() {
        String typed = ArticleRowMapper.normalisePrice(price.getText().toString());
        BigDecimal gross = typed.isEmpty() ? null : Money.parseDecimal(typed);
        BigDecimal rate = Money.parseDecimal(taxValue());

        if (gross == null) {
            priceField.clear();
        } else if (rate == null) {
            priceField.note("Izberi dav\u010dno stopnjo za izra\u010dun DDV.");
        } else {
            // Net is the gross price with the VAT taken out, gross × 100 / (100 + rate), rounded
            // half up to cents. VAT is then the remainder, so net plus VAT always equals the gross
            // exactly. For example, 12,20 at 22 gives 1220 / 122 = 10,00 net and 2,20 VAT. A rate
            // of 0 leaves net equal to gross.
            BigDecimal net = gross.multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(100).add(rate), 2,
                            RoundingMode.HALF_UP);
            BigDecimal tax = gross.subtract(net);
            priceField.note("Brez DDV: " + euros(net) + "  \u00b7  DDV: " + euros(tax));
        }
    }

    /** Euros, with a decimal comma. */
    private static String euros(BigDecimal amount) {
        // setScale pads to cents and toPlainString avoids exponent form. For example, 2.2 becomes
        // "2,20 €".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
                .replace('.', ',') + " \u20ac";
    }

    /** Shows whether the barcode's EAN check digit matches. */
    private void barcodeHint() {
        switch (Ean.check(barcode.getText().toString())) {
            case VALID: barcodeField.ok("Barkoda je veljavna."); break;
            case INVALID: barcodeField.warn("Kontrolna \u0161tevka se ne ujema. Preveri barkodo."); break;
            default: barcodeField.clear(); break;
        }
    }

    // ---------------------------------------------------------------------- barcode

    /** Wires the scan button, or hides it when scanning is not available. */
    private void scanButton() {
        View scan = findViewById(R.id.article_scan);
        if (!BarcodeScanDialog.available(this)) {
            scan.setVisibility(View.GONE);
            return;
        }
        scanner = new BarcodeScanDialog(this, new OnBarcode() {
            @Override public void onBarcode(String code) {
                barcode.setText(code);
                // The cursor goes to the end of the scanned code.
                barcode.setSelection(barcode.getText().length());
            }
        });
        scan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { scanner.open(); }
        });
    }

    // ---------------------------------------------------------------------- save

    private void onSave() {
        ArticleRecord edited = collect();
        if (edited == null) return;

        Intent result = new Intent();
        result.putExtra(EXTRA_ARTICLE, edited);
        result.putExtra(EXTRA_CATEGORY,
                category == null ? CategoryChoice.unchanged() : category.choice());
        // Only when the switch was shown and toggled.
        if (activeBlock.getVisibility() == View.VISIBLE
                && active.isChecked() != initialActive) {
            result.putExtra(EXTRA_ACTIVE, active.isChecked());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reads the fields into a record, or marks the wrong fields and returns
     * null.
     */
    private ArticleRecord collect() {
        View firstWrong = null;

        // A locked name is kept as the article has it.
        String articleName = nameLocked
                ? article.getName()
                : Forms.text(name);
        if (articleName.isEmpty()) {
            nameField.error("Artikel mora imeti naziv.");
            firstWrong = name;
        }

        String articlePrice = ArticleRowMapper.normalisePrice(price.getText().toString());
        if (articlePrice.isEmpty()) {
            priceField.error("Artikel brez cene se na blagajni ne prika\u017ee.");
            // Only the first wrong field, in the order name, price, tax, gets the focus. Every
            // wrong field still gets its error.
            firstWrong = firstWrong == null ? price : firstWrong;
        }

        String tax = taxValue();
        if (tax.isEmpty()) {
            taxField.error("Izberi dav\u010dno stopnjo.");
            firstWrong = firstWrong == null ? findViewById(R.id.article_tax_chips) : firstWrong;
        }

        if (firstWrong != null) {
            firstWrong.requestFocus();
            return null;
        }

        ArticleRecord edited = new ArticleRecord();
        // Editing keeps the identity and import bookkeeping of the stored article. A new record
        // leaves these as the record's defaults.
        if (article != null) {
            edited.setId(article.getId());
            edited.setCode(article.getCode());
            edited.setOrigin(article.getOrigin());
            edited.setOverriddenFields(article.getOverriddenFields());
        }

        edited.setName(articleName);
        edited.setPrice(articlePrice);
        edited.setTaxRate(tax);
        edited.setBarcode(Forms.text(barcode));
        edited.setUnit(unit.value());
        // The classification is not edited here; it is carried over.
        edited.setRazvrstitev(article == null ? "" : article.getRazvrstitev());
        // A price is required above, so every saved article has one.
        edited.setHasPrice(true);
        return edited;
    }

    /**
     * A note on where the article's data comes from.
     *
     * @return the note, or "" when there is nothing to say.
     */
    public static String noteFor(ArticleRecord article) {
        // A local article gets its note first, even when it is also overridden.
        if (article == null) return "";
        if (article.isLocal()) {
            return "Artikel s te blagajne. Uvoz ga ne spreminja.";
        }
        if (article.isOverridden()) {
            return "Spremenjeno na tej blagajni. "
                    + "Uvoz ne bo povozil spremenjenih polj.";
        }
        return "";
    }

    // ---------------------------------------------------------------------- inputs

    /**
     * Builds the tax rate chips: the statutory rates first, then the other
     * rates the catalogue uses, then the article's own rate if no chip
     * matches it.
     */
    private void taxRateInput(String current, Runnable changed) {
        List<String> confirmed = store().distinctTaxRates();

        List<String> options = new ArrayList<>();
        for (String rate : STATUTORY_TAX_RATES) {
            // A rate the catalogue already uses goes in the catalogue's spelling.
            String seen = sameRate(confirmed, rate);
            // Taking the catalogue's spelling of an equal rate makes the saved rate match the text
            // other articles already hold.
            options.add(seen != null ? seen : rate);
        }
        for (String rate : confirmed) {
            if (sameRate(options, rate) == null) options.add(rate);
        }

        String selected = current == null ? "" : current.trim();
        // A rate that matches no chip gets its own chip, so the article's rate stays selectable.
        // An empty rate opens with no chip chosen.
        String open = selected.isEmpty() ? "" : sameRate(options, selected);
        if (open == null) {
            options.add(selected);
            open = selected;
        }

        taxRate = new ChipChoice((FlowRow) findViewById(R.id.article_tax_chips),
                options, open, new ChipChoice.OnChange() {
                    @Override public void changed() { changed.run(); }
                });
    }

    /**
     * The entry of {@code rates} equal to {@code rate}, as text or as a
     * number, or null.
     */
    private static String sameRate(List<String> rates, String rate) {
        BigDecimal wanted = Money.parseDecimal(rate);
        for (String known : rates) {
            // The text is compared first, so rates that do not parse still match. Numbers are
            // compared with compareTo rather than equals, so rates that differ only in scale still
            // match.
            if (known.trim().equals(rate.trim())) return known;
            BigDecimal held = Money.parseDecimal(known);
            if (wanted != null && held != null && wanted.compareTo(held) == 0) return known;
        }
        return null;
    }

    /** The chosen rate, empty while none is chosen. */
    private String taxValue() {
        return taxRate.value();
    }

    /**
     * Sets the active switch: on when no category holds the article, or when
     * at least one of its tiles is visible.
     */
    private void activeSwitch(Runnable changed) {
        if (article != null) {
            String code = article.getCode();
            List<SifrantCategory> holding = TouchscreenSifrantEditor.categoriesHolding(code);
            tilesHeld = holding.size();

            boolean anyShowing = false;
            for (SifrantCategory held : holding) {
                SifrantTile tile = TouchscreenSifrantEditor.tileIn(held, code);
                if (tile != null && !tile.isHidden()) anyShowing = true;
            }
            // The switch is on when no category holds the article, or when at least one of its
            // tiles is not hidden. A new article keeps the default of on.
            initialActive = tilesHeld == 0 || anyShowing;
        }
        active.setChecked(initialActive);
        final Runnable onToggle = changed;
        active.setOnCheckedChangeListener((button, checked) -> onToggle.run());
    }

    /**
     * Shows the active switch only when the article is placed on the
     * touchscreen, and hides the top row when neither the code nor the switch
     * shows.
     */
    private void showActiveBlock() {
        // With no category input, several categories hold the article, so tilesHeld is above 1 and
        // the switch shows.
        boolean placesOnScreen = category == null ? tilesHeld > 0 : category.placesOnScreen();
        activeBlock.setVisibility(placesOnScreen ? View.VISIBLE : View.GONE);
        topRow.setVisibility(placesOnScreen || codeBlock.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The category spinner, or null when several categories hold the article;
     * then a note says where to edit them instead.
     */
    private CategoryInput categoryInput(Runnable changed) {
        List<SifrantCategory> categories =
                new ArrayList<>(TouchscreenSifrantEditor.layout().getCategories());
        List<SifrantCategory> holding = article == null
                ? new ArrayList<SifrantCategory>()
                : TouchscreenSifrantEditor.categoriesHolding(article.getCode());

        Spinner spinner = findViewById(R.id.article_category);

        int held = holding.size();
        // Several holding categories cannot be shown in one spinner. The form then returns no
        // input, and saving sends unchanged.
        if (held > 1) {
            spinner.setVisibility(View.GONE);
            TextView many = (TextView) findViewById(R.id.article_category_many);
            many.setText(MANY_CATEGORIES);
            many.setVisibility(View.VISIBLE);
            return null;
        }

        return new CategoryInput(spinner, categories,
                held == 0 ? null : holding.get(0), changed);
    }

    private ArrayAdapter<String> adapter(List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item_form, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_form);
        return adapter;
    }

    private ArticleStore store() {
        return ArticleStore.Factory.getStore(this);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------------- units

    /**
     * The unit spinner: no unit, the known units, and an entry that asks for
     * a new one.
     */
    private class UnitInput {
        private final Spinner spinner;
        private final List<String> units = new ArrayList<>();
        private final Runnable changed;

        /**
         * The last real selection, put back when adding a unit is cancelled,
         * so the spinner is not left on {@link #NEW_UNIT}.
         */
        private int selected;

        UnitInput(Spinner spinner, String current, Runnable changed) {
            this.spinner = spinner;
            this.changed = changed;

            for (String unit : COMMON_UNITS) add(unit);
            for (String unit : store().distinctUnits()) add(unit);
            String held = current == null ? "" : current.trim();
            if (!held.isEmpty()) add(held);   // add() skips units already listed

            // The unit is one past its list index because position 0 is "Brez enote". A non-empty
            // unit was just added if missing, so indexOf finds it.
            selected = held.isEmpty() ? 0 : indexOf(held) + 1;
            rebuild();

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    // Choosing the last entry only opens the prompt. It does not move the
                    // remembered selection or refresh, so the spinner can be put back if the
                    // prompt is dropped.
                    if (pos == newUnitPosition()) {
                        promptForNewUnit();
                        return;
                    }
                    selected = pos;
                    changed.run();
                }
                @Override public void onNothingSelected(AdapterView<?> p) {}
            });
        }

        /** The chosen unit, trimmed, or "" for "Brez enote". Never null. */
        String value() {
            int pos = spinner.getSelectedItemPosition();
            // Position 0 ("Brez enote"), no selection (-1) and the last "new unit" entry all read
            // as no unit. While the new-unit dialog is open, the form therefore sees an empty
            // unit.
            if (pos <= 0 || pos > units.size()) return "";
            return units.get(pos - 1);
        }

        private void add(String unit) {
            String trimmed = unit.trim();
            // Duplicates are matched ignoring case, and the first spelling listed wins. The common
            // units go in first, so a stored "KOS" is shown and saved as "kos".
            if (!trimmed.isEmpty() && indexOf(trimmed) < 0) units.add(trimmed);
        }

        private int indexOf(String unit) {
            for (int i = 0; i < units.size(); i++)
                if (units.get(i).equalsIgnoreCase(unit.trim())) return i;
            return -1;
        }

        private int newUnitPosition() {
            return units.size() + 1;
        }

        /** Redraws the spinner with {@code NEW_UNIT} last, keeping the selection. */
        private void rebuild() {
            // The target is read before setAdapter, which moves the spinner back to its first
            // entry. It is then selected and stored again.
            int target = selected;
            List<String> labels = new ArrayList<>();
            labels.add(NO_UNIT);
            labels.addAll(units);
            labels.add(NEW_UNIT);

            spinner.setAdapter(adapter(labels));
            spinner.setSelection(target);
            selected = target;
        }

        /**
         * Asks for a new unit and selects it. When cancelled or left empty,
         * the previous selection is put back.
         */
        private void promptForNewUnit() {
            final EditText input = new EditText(ArticleFormActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);

            new AlertDialog.Builder(ArticleFormActivity.this)
                    .setTitle("Nova enota mere")
                    .setView(input)
                    .setNegativeButton("Prekli\u010di", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // The spinner still sits on the "new unit" entry, so the last real
                            // selection is put back.
                            spinner.setSelection(selected);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) {
                            spinner.setSelection(selected);
                        }
                    })
                    .setPositiveButton("Dodaj", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            String typed = input.getText().toString().trim();
                            // An empty name adds nothing and puts the previous selection back.
                            if (typed.isEmpty()) {
                                spinner.setSelection(selected);
                                return;
                            }
                            add(typed);
                            // If the typed unit was already listed in any case, this selects the
                            // existing entry instead of a new one.
                            selected = indexOf(typed) + 1;
                            rebuild();
                            changed.run();
                        }
                    })
                    .show();
        }
    }

    // ---------------------------------------------------------------------- category

    /**
     * The category spinner: no category, the layout's categories, names typed
     * here, and an entry that asks for a new one.
     */
    private class CategoryInput {
        private final Spinner spinner;
        private final List<SifrantCategory> categories;
        private final List<String> pending = new ArrayList<>();
        private final Runnable changed;

        /** The position when the form opened. */
        private final int initial;
        private int selected;

        CategoryInput(Spinner spinner, List<SifrantCategory> categories,
                      SifrantCategory current, Runnable changed) {
            this.spinner = spinner;
            this.categories = categories;
            this.changed = changed;

            // Position 0 is "no category", so a category sits one past its list index. A category
            // that is not found in the layout list gives indexOf -1 and so opens on "no category".
            this.initial = current == null ? 0 : categories.indexOf(current) + 1;
            this.selected = initial;
            rebuild();

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    if (pos == newCategoryPosition()) {
                        promptForNewCategory();
                        return;
                    }
                    selected = pos;
                    changed.run();
                }
                @Override public void onNothingSelected(AdapterView<?> p) {}
            });
        }

        int position() {
            return spinner.getSelectedItemPosition();
        }

        /** Whether a category, existing or new, is chosen. */
        boolean placesOnScreen() {
            int pos = position();
            // This excludes "no category" (0), no selection (-1) and the "new category" entry.
            return pos > 0 && pos < newCategoryPosition();
        }

        private void rebuild() {
            int target = selected;

            List<String> labels = new ArrayList<>();
            labels.add(NO_CATEGORY);
            for (SifrantCategory category : categories) {
                labels.add(category.getName().trim().isEmpty()
                        ? UNNAMED_CATEGORY : category.getName());
            }
            labels.addAll(pending);
            labels.add(NEW_CATEGORY);

            spinner.setAdapter(adapter(labels));
            spinner.setSelection(target);
            selected = target;
        }

        /** {@code NEW_CATEGORY} sits last. */
        private int newCategoryPosition() {
            // One past "no category", the layout's categories and the typed names.
            return categories.size() + 1 + pending.size();
        }

        /**
         * Asks for a new category name and selects it. When cancelled or left
         * empty, the previous selection is put back.
         */
        private void promptForNewCategory() {
            final EditText input = new EditText(ArticleFormActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);

            new AlertDialog.Builder(ArticleFormActivity.this)
                    .setTitle("Nova kategorija")
                    .setView(input)
                    .setNegativeButton("Prekli\u010di", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // The spinner still sits on the "new category" entry, so the last real
                            // selection is put back.
                            spinner.setSelection(selected);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) {
                            spinner.setSelection(selected);
                        }
                    })
                    .setPositiveButton("V redu", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            String name = input.getText().toString().trim();
                            // An empty name adds nothing and puts the previous selection back.
                            if (name.isEmpty()) {
                                spinner.setSelection(selected);
                                return;
                            }
                            pending.add(name);
                            // This is the position of the name just added. Slot 0 is "no
                            // category", then the layout's categories, then the typed names. With
                            // 3 categories, the first typed name lands at 4.
                            selected = categories.size() + pending.size();
                            rebuild();
                            changed.run();
                        }
                    })
                    .show();
        }

        CategoryChoice choice() {
            int pos = position();
            // The spinner's current position is compared to the opening position before "none" is
            // considered. So an article that had no category and still has none reports unchanged,
            // not none. The "new category" entry and a missing selection (-1) also report
            // unchanged.
            if (pos < 0 || pos >= newCategoryPosition() || pos == initial) {
                return CategoryChoice.unchanged();
            }
            if (pos == 0) return CategoryChoice.none();
            if (pos <= categories.size()) return CategoryChoice.existing(categories.get(pos - 1).getId());
            // Names typed here follow the layout's categories. With 3 categories, position 5 is
            // pending entry 1.
            return CategoryChoice.created(pending.get(pos - categories.size() - 1));
        }
    }

    // ---------------------------------------------------------------------- result

    /**
     * The chosen category: unchanged, none, an existing category by id, or a
     * new one by name.
     */
    public static final class CategoryChoice implements Serializable {
        private static final CategoryChoice UNCHANGED = new CategoryChoice(false, null, null);
        private static final CategoryChoice NONE = new CategoryChoice(true, null, null);

        /**
         * False only for the unchanged choice. Every other choice, none included, places the
         * article.
         */
        private final boolean placement;
        private final String id;
        private final String newName;

        private CategoryChoice(boolean placement, String id, String newName) {
            this.placement = placement;
            this.id = id;
            this.newName = newName;
        }

        public static CategoryChoice unchanged() { return UNCHANGED; }
        public static CategoryChoice none() { return NONE; }

        public static CategoryChoice existing(String id) {
            return new CategoryChoice(true, id, null);
        }

        public static CategoryChoice created(String name) {
            return new CategoryChoice(true, null, name);
        }

        /** The existing category's id, or null. */
        public String getId() {
            return id;
        }

        /** The name of a category to create, or null. */
        public String getNewName() {
            return newName;
        }

        public boolean isUnchanged() {
            return !placement;
        }

        /** Whether "no category" was chosen. */
        public boolean isNone() {
            // Unchanged has placement false, so it is never reported as none.
            return placement && id == null && newName == null;
        }
    }
}
