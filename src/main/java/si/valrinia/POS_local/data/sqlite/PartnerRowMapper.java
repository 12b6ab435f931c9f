/*
 * Maps partner rows between the dll table form and PartnerRecord, in both directions. The
 * constructor resolves each field's column index once from a caption row, and toRecord then reads
 * every data row through those indexes, so one mapper serves all rows under one header. The static
 * side writes the other way: headerRow and toRow emit the same fifteen columns in the order of
 * captions, and toSifrant stacks them into a DllData with a width per column. Each exported
 * caption is an exact candidate of its field, so a table written by toSifrant maps back field for
 * field.
 */
package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Translates between {@link PartnerRecord} and the dll rows Valrinia
 * exchanges. Valrinia columns are found by their captions, so they can be
 * reordered without breaking the sync.
 *
 * <p>A caption matches exactly first; failing that, a column whose caption
 * starts with a candidate is taken.</p>
 */
public class PartnerRowMapper {
    private static final int DEFAULT_COLUMN_WIDTH = 100;
    /**
     * Written for a liable partner. On reading, toRecord treats any value other than "0" or blank
     * as liable, so "-1" and also "1" read as true.
     */
    private static final String VAT_LIABLE_YES = "-1";
    private static final String VAT_LIABLE_NO = "0";

    /**
     * Caption candidates per field, tried in array order by indexOf. An earlier candidate wins
     * over a later one even when the later one matches a column further left.
     */
    static final String[] CODE = {"Oznaka", "Šifra"};
    static final String[] NAME = {"Partner", "Naziv"};
    static final String[] TAX_NUMBER = {"Davčna številka", "Davčna", "Dav"};
    static final String[] VAT_ID = {"Identifikacijska številka", "ID za DDV", "ID"};
    static final String[] REGISTRATION_NUMBER = {"Matična številka", "Matična"};
    static final String[] VAT_LIABLE = {"Zavezanec za DDV"};
    static final String[] EMAIL = {"Email", "E-mail", "E-pošta"};
    static final String[] PHONE = {"Telefon", "Mobitel", "Mobilni telefon"};
    static final String[] STREET = {"Ulica", "Naslov"};
    static final String[] POST_CODE = {"Poštna številka", "Pošta", "Po"};
    static final String[] CITY = {"Kraj", "Mesto"};
    static final String[] FAX = {"Fax", "Faks"};
    static final String[] CONTACT = {"Kontakt"};
    static final String[] ESLOG_EXCHANGE = {"Izmenjava e-SLOG"};
    static final String[] ESLOG_BARCODES = {"Barkode e-SLOG"};

    /**
     * Column positions resolved once in the constructor; -1 means the field has no column and
     * reads as empty text.
     */
    private final int codeIndex;
    private final int nameIndex;
    private final int taxNumberIndex;
    private final int vatIdIndex;
    private final int streetIndex;
    private final int postCodeIndex;
    private final int cityIndex;
    private final int registrationNumberIndex;
    private final int vatLiableIndex;
    private final int emailIndex;
    private final int phoneIndex;
    private final int faxIndex;
    private final int contactIndex;
    private final int eslogExchangeIndex;
    private final int eslogBarcodesIndex;

    public PartnerRowMapper(Row header) {
        // Only code and name fall back to fixed positions 0 and 1 when no caption matches; every
        // other field is then left empty.
        codeIndex = indexOf(header, CODE, 0);
        nameIndex = indexOf(header, NAME, 1);
        taxNumberIndex = indexOf(header, TAX_NUMBER, -1);
        vatIdIndex = indexOf(header, VAT_ID, -1);
        streetIndex = indexOf(header, STREET, -1);
        postCodeIndex = indexOf(header, POST_CODE, -1);
        cityIndex = indexOf(header, CITY, -1);
        registrationNumberIndex = indexOf(header, REGISTRATION_NUMBER, -1);
        vatLiableIndex = indexOf(header, VAT_LIABLE, -1);
        emailIndex = indexOf(header, EMAIL, -1);
        phoneIndex = indexOf(header, PHONE, -1);
        faxIndex = indexOf(header, FAX, -1);
        contactIndex = indexOf(header, CONTACT, -1);
        eslogExchangeIndex = indexOf(header, ESLOG_EXCHANGE, -1);
        eslogBarcodesIndex = indexOf(header, ESLOG_BARCODES, -1);
    }

    /** Parses one data row. Missing columns become empty text. */
    public PartnerRecord toRecord(Row row, int ord) {
        // Copies cell values in column order, null values as empty text, so the resolved indexes
        // address them directly; a null row or column list yields a record of empty strings.
        List<String> values = new ArrayList<>();
        if (row != null && row.columns != null) {
            for (Column column : row.columns) {
                String value = column.getValue();
                values.add(value == null ? "" : value);
            }
        }
        PartnerRecord record = new PartnerRecord();
        record.setOrd(ord);
        record.setCode(valueAt(values, codeIndex));
        record.setName(valueAt(values, nameIndex));
        record.setTaxNumber(valueAt(values, taxNumberIndex));
        record.setVatId(valueAt(values, vatIdIndex));
        record.setStreet(valueAt(values, streetIndex));
        record.setPostCode(valueAt(values, postCodeIndex));
        record.setCity(valueAt(values, cityIndex));
        record.setRegistrationNumber(valueAt(values, registrationNumberIndex));
        record.setEmail(valueAt(values, emailIndex));
        record.setPhone(valueAt(values, phoneIndex));
        record.setFax(valueAt(values, faxIndex));
        record.setContact(valueAt(values, contactIndex));
        record.setEslogExchange(valueAt(values, eslogExchangeIndex));
        record.setEslogBarcodes(valueAt(values, eslogBarcodesIndex));
        // Blank or "0" means not liable and anything else, e.g. "-1", means liable; a missing
        // column reads as "" and so as not liable.
        record.setVatLiable(!VAT_LIABLE_NO.equals(valueAt(values, vatLiableIndex).trim())
                && !valueAt(values, vatLiableIndex).trim().isEmpty());
        return record;
    }

    /** Captions of the exported columns, in order. */
    public static String[] captions() {
        // The order must stay in step with toRow, which writes cells by position; each caption is
        // an exact candidate of its field, so re-reading an export never needs prefix matching.
        return new String[]{"Oznaka", "Partner", "Ulica", "Pošta", "Kraj", "Telefon", "Fax", "Kontakt", "Email", "Identifikacijska številka", "Davčna številka", "Zavezanec za DDV", "Matična številka", "Izmenjava e-SLOG", "Barkode e-SLOG"};
    }

    /** The caption row of an export. */
    public static Row headerRow() {
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (String caption : captions()) {
            row.columns.add(cell("Header", caption));
        }
        return row;
    }

    /** Writes a record as a data row, in the order of {@link #captions()}. */
    public static Row toRow(PartnerRecord partner) {
        Row row = new Row();
        row.columns = new ArrayList<>();
        row.columns.add(cell("Normal", partner.getCode()));
        row.columns.add(cell("Normal", partner.getName()));
        row.columns.add(cell("Normal", partner.getStreet()));
        row.columns.add(cell("Normal", partner.getPostCode()));
        row.columns.add(cell("Normal", partner.getCity()));
        row.columns.add(cell("Normal", partner.getPhone()));
        row.columns.add(cell("Normal", partner.getFax()));
        row.columns.add(cell("Normal", partner.getContact()));
        row.columns.add(cell("Normal", partner.getEmail()));
        row.columns.add(cell("Normal", partner.getVatId()));
        row.columns.add(cell("Normal", partner.getTaxNumber()));
        // The flag is written as -1 or 0, the form toRecord reads back.
        row.columns.add(cell("Normal", partner.isVatLiable() ? VAT_LIABLE_YES : VAT_LIABLE_NO));
        row.columns.add(cell("Normal", partner.getRegistrationNumber()));
        row.columns.add(cell("Normal", partner.getEslogExchange()));
        row.columns.add(cell("Normal", partner.getEslogBarcodes()));
        return row;
    }

    /** Wraps the given records, after a header row, in a {@link DllData}. */
    public static DllData toSifrant(List<PartnerRecord> partners) {
        DllData sifrant = new DllData();
        sifrant.rows = new ArrayList<>();
        sifrant.rows.add(headerRow());
        for (PartnerRecord partner : partners) {
            sifrant.rows.add(toRow(partner));
        }
        sifrant.columnWidths = new ArrayList<>();
        // One width per header column, fifteen in all, each DEFAULT_COLUMN_WIDTH; the header is
        // always row 0 because it is added before any partner.
        for (int i = 0; i < sifrant.rows.get(0).columns.size(); i++) {
            sifrant.columnWidths.add(DEFAULT_COLUMN_WIDTH);
        }
        return sifrant;
    }

    private static Column cell(String idCelice, String value) {
        // Every cell gets the same fixed style arguments; only the id and value vary, and a null
        // value is written as empty text.
        return new Column("#FFFFFF", false, "#000000", "left", idCelice, value == null ? "" : value, "middle");
    }

    private static String valueAt(List<String> values, int index) {
        // Out-of-range indexes, including -1 and positions beyond a short row, read as empty text
        // rather than throwing.
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }

    /**
     * Two passes, exact match first and then prefix match, each trying candidates in order and
     * columns left to right. Example: for a header "Davčna št." no TAX_NUMBER candidate is equal,
     * but in the second pass it starts with "Davčna", so that index is returned. A null header or
     * no match gives the fallback.
     */
    private static int indexOf(Row header, String[] candidates, int fallback) {
        if (header == null || header.columns == null) {
            return fallback;
        }
        for (String candidate : candidates) {
            for (int i = 0; i < header.columns.size(); i++) {
                if (candidate.equals(header.columns.get(i).getValue())) {
                    return i;
                }
            }
        }
        for (String candidate : candidates) {
            for (int i = 0; i < header.columns.size(); i++) {
                String value = header.columns.get(i).getValue();
                if (value != null && value.startsWith(candidate)) {
                    return i;
                }
            }
        }
        return fallback;
    }
}
