/*
 * Mutable holder for a text, a Boolean chSI and a string txtDavcnaSt, read and written through
 * plain getters and setters.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

public class Uvodni {
    String uvodniText = "";
    Boolean chSI = false;
    String txtDavcnaSt = "";

    /**
     * Stores the arguments as given, so a null passed here stays null.
     */
    public Uvodni(String uvodniText, Boolean chSI, String txtDavcnaSt) {
        this.uvodniText = uvodniText;
        this.chSI = chSI;
        this.txtDavcnaSt = txtDavcnaSt;
    }
    /**
     * Resets to the same values the field initialisers give.
     */
    public void clear()
    {
        this.uvodniText = "";
        this.chSI = false;
        this.txtDavcnaSt = "";
    }
    public String getText() {
        return uvodniText;
    }

    public void setText(String uvodniText) {
        this.uvodniText = uvodniText;
    }

    public Boolean isSI() {
        return chSI;
    }
    public void setChSI(Boolean chSI) {
        this.chSI = chSI;
    }

    public String getTxtDavcnaSt() {
        return txtDavcnaSt;
    }

    public void setTxtDavcnaSt(String txtDavcnaSt) {
        this.txtDavcnaSt = txtDavcnaSt;
    }
}
