/*
 * Holds one slip in several renderings: narrow text, wide text, image data as a string, and
 * structured data as a Gson JsonElement. All four are set in the constructor and any of them may
 * be null.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import com.google.gson.JsonElement;

public class EllySlipModel {

    /**
     * Narrow and wide text are stored as separate strings, so a caller picks whichever fits its
     * printer width.
     */
    private String textDataNarrow;

    private String textDataWide;

    /**
     * Image data is kept as a String rather than bytes; this class neither decodes nor checks it.
     */
    private String imageData;

    /**
     * A Gson tree rather than a fixed class, so the slip's structured content can have any JSON
     * shape.
     */
    private JsonElement jsonData;

    /**
     * All four values go through their setters unchecked; there is no no-argument constructor.
     */
    public EllySlipModel(String textDataNarrow, String textDataWide, String imageData, JsonElement jsonData) {
        this.setTextDataNarrow(textDataNarrow);
        this.setTextDataWide(textDataWide);
        this.setImageData(imageData);
        this.setJsonData(jsonData);
    }

    public String getTextDataNarrow() {
        return textDataNarrow;
    }

    public void setTextDataNarrow(String textDataNarrow) {
        this.textDataNarrow = textDataNarrow;
    }

    public String getTextDataWide() {
        return textDataWide;
    }

    public void setTextDataWide(String textDataWide) {
        this.textDataWide = textDataWide;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public JsonElement getJsonData() {
        return jsonData;
    }

    public void setJsonData(JsonElement jsonData) {
        this.jsonData = jsonData;
    }
}
