package si.valrinia.POS_local.entry;

/**
 * One operator of {@code Users.txt}, or the one logged in on the till.
 */
public class ValriniaOperater {
    public String username;
    public String password;
    public String taxnum;
    public boolean admin;
}
