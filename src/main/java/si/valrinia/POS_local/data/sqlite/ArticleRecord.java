/*
 * Holds one catalogue article as a mutable Serializable bean whose fields are all strings or
 * primitives. Text fields start as "" and setters accept null, so each text getter turns null back
 * into "". isLocal and isOverridden work out where the row came from by reading origin and
 * overriddenFields.
 */
package si.valrinia.POS_local.data.sqlite;

import java.io.Serializable;

/**
 * One article of the catalogue, as stored in the {@code articles} table.
 * Text getters never return null: a missing value reads as "".
 */
public class ArticleRecord implements Serializable {

    /**
     * id and ord are plain primitives that start at 0, and nothing in the class assigns them.
     */
    private long id;
    private int ord;
    private String code = "";
    private String name = "";
    private String price = "";
    private String barcode = "";
    private String taxRate = "";
    private String razvrstitev = "";
    private String unit = "";
    /**
     * Starts as the imported origin, so a record built with the no-argument constructor counts as
     * imported until origin is set to "local".
     */
    private String origin = "valrinia";
    private String overriddenFields = "";
    /**
     * Kept apart from the price text, and nothing here keeps the two in step, so an empty price
     * with hasPrice true is possible.
     */
    private boolean hasPrice;

    public ArticleRecord() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public int getOrd() { return ord; }
    public void setOrd(int ord) { this.ord = ord; }

    public String getCode() { return code == null ? "" : code; }
    public void setCode(String code) { this.code = code; }

    public String getName() { return name == null ? "" : name; }
    public void setName(String name) { this.name = name; }

    public String getPrice() { return price == null ? "" : price; }
    public void setPrice(String price) { this.price = price; }

    public String getBarcode() { return barcode == null ? "" : barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }

    public String getTaxRate() { return taxRate == null ? "" : taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }

    public String getRazvrstitev() { return razvrstitev == null ? "" : razvrstitev; }
    public void setRazvrstitev(String razvrstitev) { this.razvrstitev = razvrstitev; }

    public String getUnit() { return unit == null ? "" : unit; }
    public void setUnit(String unit) { this.unit = unit; }

    public String getOrigin() { return origin == null ? "" : origin; }
    public void setOrigin(String origin) { this.origin = origin; }

    public String getOverriddenFields() { return overriddenFields == null ? "" : overriddenFields; }
    public void setOverriddenFields(String overriddenFields) { this.overriddenFields = overriddenFields; }

    public boolean getHasPrice() { return hasPrice; }
    public void setHasPrice(boolean hasPrice) { this.hasPrice = hasPrice; }

    /** Created on this device rather than imported from Valrinia. */
    public boolean isLocal() {
        // Reads the field rather than the getter and compares exactly, so null, "Local" or any
        // other origin gives false.
        return "local".equals(origin);
    }

    /** Some imported values were edited locally. */
    public boolean isOverridden() {
        // Goes through the getter, so a null overriddenFields reads as "" and gives false.
        return !getOverriddenFields().isEmpty();
    }
}
