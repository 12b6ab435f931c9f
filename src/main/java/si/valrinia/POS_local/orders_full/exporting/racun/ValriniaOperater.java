package si.valrinia.POS_local.orders_full.exporting.racun;

/**
 * The operator who issued an exported racun (Gson: username, taxnum).
 */
public class ValriniaOperater {
    private String username;
    private String taxnum;

    public void setUsername(String username) { this.username = username; }
    public void setTaxnum(String taxnum) { this.taxnum = taxnum; }
}
