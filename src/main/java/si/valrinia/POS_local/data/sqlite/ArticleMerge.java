package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules for merging exported Valrinia articles with locally stored rows,
 * free of any SQLite type.
 *
 * Exported rows are overlaid with the stored overrides field by field
 * (overridden_fields names the overridden columns); an exported row whose
 * trimmed code matches a stored local article can be adopted instead.
 */
public final class ArticleMerge {
    private ArticleMerge() {
    }

    /**
     * Builds the imported rows without adoption of local articles.
     *
     * @param exported         the downloaded rows, in download order.
     * @param overriddenByCode locally stored rows keyed by article code.
     * @param suppressedCodes  codes whose exported rows are dropped.
     * @return the merged rows, numbered continuously.
     */
    public static List<ArticleRecord> importedRows(List<ArticleRecord> exported,
                                                   Map<String, ArticleRecord> overriddenByCode,
                                                   Set<String> suppressedCodes) {
        return importedRows(exported, overriddenByCode, suppressedCodes, null);
    }

    /**
     * Builds the imported rows: suppressed codes are dropped, rows with a
     * stored override are merged with it, and rows without one whose
     * trimmed code matches a local article are adopted.
     *
     * @param localByCode locally stored rows keyed by trimmed article
     *                    code, or null for no adoption.
     */
    public static List<ArticleRecord> importedRows(List<ArticleRecord> exported,
                                                   Map<String, ArticleRecord> overriddenByCode,
                                                   Set<String> suppressedCodes,
                                                   Map<String, ArticleRecord> localByCode) {
        List<ArticleRecord> rows = new ArrayList<>();
        if (exported == null) {
            return rows;
        }
        for (ArticleRecord article : exported) {
            // Suppression matches the code exactly as exported, untrimmed, while adoption below
            // matches the trimmed code.
            if (suppressedCodes != null && suppressedCodes.contains(article.getCode())) {
                continue;
            }
            ArticleRecord kept = overriddenByCode == null
                    ? null : overriddenByCode.get(article.getCode());
            // A stored override always wins. Adoption is tried only for codes with no override
            // row.
            ArticleRecord local = kept == null && localByCode != null
                    ? localByCode.get(trimmed(article.getCode())) : null;
            ArticleRecord row = local != null
                    ? adopted(article, local) : merged(article, kept);
            // Rows are renumbered after dropping, so suppressed rows leave no gaps: exported ords
            // 0, 1, 2 with 1 suppressed become 0, 1.
            row.setOrd(rows.size());
            rows.add(row);
        }
        return rows;
    }

    /**
     * The trimmed codes of the imported rows that match a stored local
     * article.
     *
     * @param localByCode locally stored rows keyed by trimmed article
     *                    code, or null for no adoption.
     */
    public static Set<String> adoptedCodes(List<ArticleRecord> importedRows,
                                           Map<String, ArticleRecord> localByCode) {
        Set<String> codes = new HashSet<>();
        if (importedRows == null || localByCode == null) {
            return codes;
        }
        for (ArticleRecord row : importedRows) {
            // Uses the same trimmed key as the adoption lookup in importedRows. Otherwise a code
            // with surrounding spaces would be adopted but not reported here.
            String code = trimmed(row.getCode());
            if (localByCode.containsKey(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * An exported row claimed by a stored local article: the exported
     * fields fill the row, except that a non-empty local unit replaces an
     * empty exported one and is then marked as overridden.
     */
    public static ArticleRecord adopted(ArticleRecord exported, ArticleRecord local) {
        // Only the unit is taken from the local article. Its other fields are discarded in favour
        // of the exported ones.
        ArticleRecord row = merged(exported, null);
        String unit = local.getUnit();
        // A null unit on either side counts as empty through trimmed().
        if (trimmed(exported.getUnit()).isEmpty() && !trimmed(unit).isEmpty()) {
            row.setUnit(unit);
            // The mask starts from empty, so "unit" is the only field marked overridden on an
            // adopted row.
            row.setOverriddenFields(OverriddenFields.with("", "unit"));
        }
        return row;
    }

    /**
     * The canonical form of an article code: trimmed, empty for null.
     */
    public static String trimmed(String code) {
        return code == null ? "" : code.trim();
    }

    /**
     * Overlays a stored row on its exported counterpart: every field takes
     * the exported value unless the stored row lists it as overridden.
     *
     * @param exported the exported row.
     * @param kept     the stored row for the same code, or null.
     * @return the merged row; without a stored row, a copy of the exported
     *         values with no overrides.
     */
    public static ArticleRecord merged(ArticleRecord exported, ArticleRecord kept) {
        ArticleRecord merged = new ArticleRecord();
        merged.setCode(exported.getCode());
        // This ord is provisional. importedRows overwrites it with the position in the merged
        // list.
        merged.setOrd(exported.getOrd());
        // The origin is always "valrinia", for adopted rows too.
        merged.setOrigin("valrinia");
        if (kept == null) {
            merged.setName(exported.getName());
            merged.setPrice(exported.getPrice());
            merged.setHasPrice(exported.getHasPrice());
            merged.setBarcode(exported.getBarcode());
            merged.setTaxRate(exported.getTaxRate());
            merged.setRazvrstitev(exported.getRazvrstitev());
            merged.setUnit(exported.getUnit());
            merged.setOverriddenFields("");
            return merged;
        }
        Set<String> fields = OverriddenFields.parse(kept.getOverriddenFields());
        merged.setName(fields.contains("name")
                ? kept.getName() : exported.getName());
        merged.setBarcode(fields.contains("barcode")
                ? kept.getBarcode() : exported.getBarcode());
        merged.setTaxRate(fields.contains("tax_rate")
                ? kept.getTaxRate() : exported.getTaxRate());
        merged.setRazvrstitev(fields.contains("razvrstitev")
                ? kept.getRazvrstitev() : exported.getRazvrstitev());
        merged.setUnit(fields.contains("unit")
                ? kept.getUnit() : exported.getUnit());
        // Price and hasPrice are taken from the same source, so the flag always describes the
        // chosen price.
        boolean priceIsLocal = fields.contains("price");
        merged.setPrice(priceIsLocal ? kept.getPrice() : exported.getPrice());
        merged.setHasPrice(priceIsLocal ? kept.getHasPrice() : exported.getHasPrice());
        // The stored mask is kept unchanged, even when an exported value now equals the override.
        merged.setOverriddenFields(kept.getOverriddenFields());
        return merged;
    }

    /**
     * The overridden-fields mask after an edit: the existing mask plus
     * every field whose value the edit changed.
     *
     * @param current the row before the edit.
     * @param edited  the row after the edit.
     * @return the overridden-fields mask to store.
     */
    public static String overridesAfterEdit(ArticleRecord current, ArticleRecord edited) {
        if (current.isLocal()) {
            // Local articles have no Valrinia values to override.
            return "";
        }
        List<String> changed = new ArrayList<>();
        // Values are compared with equals on the current row, so its fields must be non-null.
        // Prices are compared as text, so "3.500,00" against "3500,00" counts as a change.
        if (!current.getName().equals(edited.getName())) {
            changed.add("name");
        }
        if (!current.getPrice().equals(edited.getPrice())) {
            changed.add("price");
        }
        if (!current.getBarcode().equals(edited.getBarcode())) {
            changed.add("barcode");
        }
        if (!current.getTaxRate().equals(edited.getTaxRate())) {
            changed.add("tax_rate");
        }
        if (!current.getRazvrstitev().equals(edited.getRazvrstitev())) {
            changed.add("razvrstitev");
        }
        if (!current.getUnit().equals(edited.getUnit())) {
            changed.add("unit");
        }
        // Fields already in the mask stay there. Editing a field back to its Valrinia value does
        // not clear its override.
        return OverriddenFields.with(
                current.getOverriddenFields(), changed.toArray(new String[0]));
    }
}
