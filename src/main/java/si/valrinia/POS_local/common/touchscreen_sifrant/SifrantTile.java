package si.valrinia.POS_local.common.touchscreen_sifrant;

/**
 * One article tile of a category: the article code and the label shown on it. missing marks a
 * code that is not in the article catalogue; it is worked out at run time and not stored.
 */
public class SifrantTile {
    private String code;
    private String label;
    private boolean hidden;
    private transient boolean missing;

    public SifrantTile() {
    }

    public SifrantTile(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }
}
