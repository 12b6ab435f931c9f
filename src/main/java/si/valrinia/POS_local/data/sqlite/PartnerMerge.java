package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The import's partner merge, kept free of the database.
 *
 * <p>An exported partner either replaces its existing exported row, keeping the fields that were
 * overridden locally, or adopts a local row with the same code, or is added as new.
 */
public final class PartnerMerge {

    private PartnerMerge() {
    }

    public static List<PartnerRecord> importedRows(List<PartnerRecord> exported,
                                                   Map<String, PartnerRecord> overriddenByCode,
                                                   Set<String> guardedCodes) {
        return importedRows(exported, overriddenByCode, guardedCodes, null);
    }

    /**
     * @param overriddenByCode existing <b>exported</b> rows, keyed by code, carrying their
     *                         overridden fields
     * @param guardedCodes     exported codes that are left out of the result
     * @param local            <b>local</b> rows, keyed by trimmed code, for adopting an imported
     *                         partner that has no exported row yet (see {@link #adopted})
     */
    public static List<PartnerRecord> importedRows(List<PartnerRecord> exported,
                                                   Map<String, PartnerRecord> overriddenByCode,
                                                   Set<String> guardedCodes,
                                                   Map<String, PartnerRecord> local) {
        List<PartnerRecord> merged = new ArrayList<>();
        if (exported == null) {
            return merged;
        }

        for (PartnerRecord fresh : exported) {
            if (guardedCodes != null && guardedCodes.contains(fresh.getCode())) {
                continue;
            }
            PartnerRecord existing = overriddenByCode == null ? null : overriddenByCode.get(fresh.getCode());
            // A local row is only looked up when there is no existing exported row.
            PartnerRecord adoptable = existing != null || local == null ? null : local.get(trimmed(fresh.getCode()));
            PartnerRecord row = adoptable != null ? adopted(fresh, adoptable) : merged(fresh, existing);
            row.setOrd(merged.size());
            merged.add(row);
        }
        return merged;
    }

    // ===================== adopting a locally created partner =====================

    /**
     * Turns a local partner into the imported one: the row keeps the local id, takes the exported
     * values, and keeps each local value whose exported counterpart is empty.
     */
    public static PartnerRecord adopted(PartnerRecord exported, PartnerRecord local) {
        PartnerRecord row = merged(exported, null);
        row.setId(local.getId());

        // An empty exported field does not blank out a value entered locally.
        List<String> locallyKept = new ArrayList<>();
        row.setName(keepIfExportedEmpty(locallyKept, "name", exported.getName(), local.getName()));
        row.setTaxNumber(keepIfExportedEmpty(locallyKept, "tax_number", exported.getTaxNumber(), local.getTaxNumber()));
        row.setVatId(keepIfExportedEmpty(locallyKept, "vat_id", exported.getVatId(), local.getVatId()));
        row.setStreet(keepIfExportedEmpty(locallyKept, "street", exported.getStreet(), local.getStreet()));
        row.setPostCode(keepIfExportedEmpty(locallyKept, "post_code", exported.getPostCode(), local.getPostCode()));
        row.setCity(keepIfExportedEmpty(locallyKept, "city", exported.getCity(), local.getCity()));
        row.setRegistrationNumber(keepIfExportedEmpty(locallyKept, "registration_number",
                exported.getRegistrationNumber(), local.getRegistrationNumber()));
        row.setEmail(keepIfExportedEmpty(locallyKept, "email", exported.getEmail(), local.getEmail()));
        row.setPhone(keepIfExportedEmpty(locallyKept, "phone", exported.getPhone(), local.getPhone()));
        row.setFax(keepIfExportedEmpty(locallyKept, "fax", exported.getFax(), local.getFax()));
        row.setContact(keepIfExportedEmpty(locallyKept, "contact", exported.getContact(), local.getContact()));

        // Fields kept from the local row are recorded as overridden, so the next import keeps them too.
        row.setOverriddenFields(OverriddenFields.with("", locallyKept.toArray(new String[0])));
        return row;
    }

    /** Null-safe trim; {@code null} becomes an empty string. */
    public static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The exported value wins when it has one; otherwise a non-empty local value is kept and its
     * field recorded.
     */
    private static String keepIfExportedEmpty(List<String> locallyKept, String field,
                                              String exported, String local) {
        if (trimmed(exported).isEmpty() && !trimmed(local).isEmpty()) {
            locallyKept.add(field);
            return local;
        }
        return exported;
    }

    /**
     * @param existing the exported row that stands now, or {@code null} for a new partner
     */
    public static PartnerRecord merged(PartnerRecord fresh, PartnerRecord existing) {
        PartnerRecord row = new PartnerRecord();
        row.setCode(fresh.getCode());
        row.setOrd(fresh.getOrd());
        row.setOrigin("valrinia");
        row.setEslogExchange(fresh.getEslogExchange());
        row.setEslogBarcodes(fresh.getEslogBarcodes());

        if (existing == null) {
            row.setName(fresh.getName());
            row.setTaxNumber(fresh.getTaxNumber());
            row.setVatId(fresh.getVatId());
            row.setStreet(fresh.getStreet());
            row.setPostCode(fresh.getPostCode());
            row.setCity(fresh.getCity());
            row.setRegistrationNumber(fresh.getRegistrationNumber());
            row.setEmail(fresh.getEmail());
            row.setPhone(fresh.getPhone());
            row.setFax(fresh.getFax());
            row.setContact(fresh.getContact());
            row.setVatLiable(fresh.isVatLiable());
            row.setOverriddenFields("");
            return row;
        }

        Set<String> locallyKept = OverriddenFields.parse(existing.getOverriddenFields());

        row.setName(pick(locallyKept, "name", existing.getName(), fresh.getName()));
        row.setTaxNumber(pick(locallyKept, "tax_number", existing.getTaxNumber(), fresh.getTaxNumber()));
        row.setVatId(pick(locallyKept, "vat_id", existing.getVatId(), fresh.getVatId()));
        row.setStreet(pick(locallyKept, "street", existing.getStreet(), fresh.getStreet()));
        row.setPostCode(pick(locallyKept, "post_code", existing.getPostCode(), fresh.getPostCode()));
        row.setCity(pick(locallyKept, "city", existing.getCity(), fresh.getCity()));
        row.setRegistrationNumber(pick(locallyKept, "registration_number",
                existing.getRegistrationNumber(), fresh.getRegistrationNumber()));
        row.setEmail(pick(locallyKept, "email", existing.getEmail(), fresh.getEmail()));
        row.setPhone(pick(locallyKept, "phone", existing.getPhone(), fresh.getPhone()));
        row.setFax(pick(locallyKept, "fax", existing.getFax(), fresh.getFax()));
        row.setContact(pick(locallyKept, "contact", existing.getContact(), fresh.getContact()));
        row.setVatLiable(locallyKept.contains("vat_liable") ? existing.isVatLiable() : fresh.isVatLiable());

        row.setOverriddenFields(existing.getOverriddenFields());
        return row;
    }

    /**
     * The overridden fields after a local edit: every changed field is added to those already
     * recorded. Local partners record none.
     */
    public static String overridesAfterEdit(PartnerRecord before, PartnerRecord after) {
        if (before.isLocal()) {
            return "";
        }

        List<String> changed = new ArrayList<>();
        claim(changed, "name", before.getName(), after.getName());
        claim(changed, "tax_number", before.getTaxNumber(), after.getTaxNumber());
        claim(changed, "vat_id", before.getVatId(), after.getVatId());
        claim(changed, "street", before.getStreet(), after.getStreet());
        claim(changed, "post_code", before.getPostCode(), after.getPostCode());
        claim(changed, "city", before.getCity(), after.getCity());
        claim(changed, "registration_number", before.getRegistrationNumber(), after.getRegistrationNumber());
        claim(changed, "email", before.getEmail(), after.getEmail());
        claim(changed, "phone", before.getPhone(), after.getPhone());
        claim(changed, "fax", before.getFax(), after.getFax());
        claim(changed, "contact", before.getContact(), after.getContact());
        if (before.isVatLiable() != after.isVatLiable()) {
            changed.add("vat_liable");
        }
        return OverriddenFields.with(before.getOverriddenFields(), changed.toArray(new String[0]));
    }

    private static String pick(Set<String> locallyKept, String field, String existing, String fresh) {
        return locallyKept.contains(field) ? existing : fresh;
    }

    private static void claim(List<String> changed, String field, String before, String after) {
        if (!(before == null ? "" : before).equals(after == null ? "" : after)) {
            changed.add(field);
        }
    }
}
