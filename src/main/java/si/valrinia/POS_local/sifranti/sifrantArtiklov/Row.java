/*
 * Data for one table row, mapped from the JSON keys Columns and Pricing, with helpers for copying
 * and for finding rows.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import si.valrinia.POS_local.pricing.LinePricing;

public class Row {
    @SerializedName("Columns")
    public ArrayList<Column> columns;
    @SerializedName("Pricing")
    public LinePricing pricing;

    /**
     * Copies each column and the pricing through their own copy methods and keeps a null pricing
     * null. columns must not be null.
     */
    public Row deepCopy(){
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (Column c : this.columns){
            Column d = c.deepCopy();
            row.columns.add(d);
        }
        row.pricing = this.pricing == null ? null : this.pricing.copy();
        return row;
    }

    public Row getArticleByBarcode(ArrayList<Row> dataRows, String selectedItemCode) {
        for (int i = 0; i < dataRows.size(); i++) {
            // Matches the value in column index 1 exactly and returns the first matching row, or
            // null if none matches.
            if (dataRows.get(i).columns.get(1).getValue().equals(selectedItemCode)) {
                return dataRows.get(i);
            }
        }
        return null;
    }

    public Row getArticleByContentInColumn(ArrayList<Row> dataRows, String selectedItemCode, int columnIndex) {
        for (int i = 0; i < dataRows.size(); i++) {
            String code = dataRows.get(i).columns.get(columnIndex).getValue().trim();
            // Both sides are trimmed, so values with surrounding spaces still match.
            if (code.equals(selectedItemCode.trim())) {
                return dataRows.get(i);
            }
        }
        return null;
    }

    /**
     * Builds a row holding a single column constructed with the marker "SEPARATION".
     */
    public static Row createSeparation(){
        Row locitevArticle = new Row();
        locitevArticle.columns = new ArrayList<>();
        locitevArticle.columns.add(new Column("",false,"","","","SEPARATION",""));
        return locitevArticle;
    }

}
