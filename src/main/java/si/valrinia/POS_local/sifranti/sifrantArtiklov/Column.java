package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

/** One cell of a code-list row (DllData JSON): its text, its kind and how it is shown. */
public class Column {
    @SerializedName("BackgroundColor")
    public String backgroundColor;
    @SerializedName("Bold")
    public boolean bold;
    @SerializedName("ForegroundColor")
    public String foregroundColor;
    @SerializedName("HorizontalAlignment")
    public String horizontalAlignment;
    @SerializedName("Type")
    public String type;
    @SerializedName("Value")
    public String value;
    @SerializedName("VerticalAlignment")
    public String verticalAlignment;

    public Column(String backgroundColor, boolean bold, String foregroundColor, String horizontalAlignment,
                  String type, String value, String verticalAlignment) {
        this.backgroundColor = backgroundColor;
        this.bold = bold;
        this.foregroundColor = foregroundColor;
        this.horizontalAlignment = horizontalAlignment;
        this.type = type;
        this.value = value;
        this.verticalAlignment = verticalAlignment;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Column deepCopy() {
        return new Column(backgroundColor, bold, foregroundColor, horizontalAlignment, type, value, verticalAlignment);
    }
}
