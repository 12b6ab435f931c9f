package si.valrinia.POS_local.common;

import java.util.List;

/**
 * One node of the raw touchscreen configuration downloaded from the server (a JSON array of
 * these). element 0 marks a category; its children are the article buttons.
 */
public class TouchscreenElement {
    private int element;
    private String sifra;
    private String opis;
    private int nCol;
    private List<TouchscreenElement> children;

    public int getElement() {
        return element;
    }

    public String getSifra() {
        return sifra;
    }

    public String getOpis() {
        return opis;
    }

    public int getnCol() {
        return nCol;
    }

    public List<TouchscreenElement> getChildren() {
        return children;
    }
}
