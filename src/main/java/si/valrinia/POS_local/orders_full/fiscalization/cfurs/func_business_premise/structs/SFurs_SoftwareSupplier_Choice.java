package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/**
 * How a software supplier is named: by Slovenian tax number or by a foreign name.
 */
public enum SFurs_SoftwareSupplier_Choice {
    TaxNumber,
    NameForeign
}
