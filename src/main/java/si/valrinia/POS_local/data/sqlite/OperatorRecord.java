/*
 * Holds one operator account: origin, password hash and plain password, tax number, admin and
 * deactivated flags. It is built only through static factories. imported and local leave id at 0,
 * local hashes its password, editedLocal carries an id but no password, and stored takes the hash
 * from storage. Getters turn a null username or tax number into "", and a blank name falls back to
 * the username.
 */
package si.valrinia.POS_local.data.sqlite;

/**
 * Operator whose origin is VALRINIA by default, or LOCAL for operators created on the device.
 */
public class OperatorRecord {

    public static final String VALRINIA = "valrinia";
    public static final String LOCAL = "local";

    /**
     * 0 until the operator is stored or created through editedLocal or stored.
     */
    private long id;
    /**
     * Only imported and stored set ord; local factories leave it 0.
     */
    private int ord;
    private String username;
    private String name;
    /**
     * Set through PasswordHash.of by local and setPassword, or taken as-is by stored.
     */
    private String passwordHash;
    private String password;
    private String taxNumber;
    private boolean admin;
    private String origin = VALRINIA;
    private boolean deactivated;

    private OperatorRecord(int ord, String username, String taxNumber, boolean admin) {
        this.ord = ord;
        this.username = username;
        this.taxNumber = taxNumber;
        this.admin = admin;
    }

    /**
     * Keeps the default VALRINIA origin with no password or hash.
     */
    public static OperatorRecord imported(int ord, String username, String taxNumber, boolean admin) {
        return new OperatorRecord(ord, username, taxNumber, admin);
    }

    public static OperatorRecord local(String username, String password, String taxNumber, boolean admin) {
        OperatorRecord operator = new OperatorRecord(0, username, taxNumber, admin);
        operator.origin = LOCAL;
        // The hash and plain password are set together from the same input.
        operator.passwordHash = PasswordHash.of(password);
        operator.password = password;
        return operator;
    }

    /**
     * Neither hash nor plain password is set, so getPasswordHash returns null.
     */
    public static OperatorRecord editedLocal(long id, String username, String taxNumber, boolean admin) {
        OperatorRecord operator = new OperatorRecord(0, username, taxNumber, admin);
        operator.id = id;
        operator.origin = LOCAL;
        return operator;
    }

    /**
     * A null origin is treated as VALRINIA. The plain password is not set here; setStoredPassword
     * fills it in.
     */
    static OperatorRecord stored(long id, int ord, String username, String passwordHash, String taxNumber, boolean admin, String origin) {
        OperatorRecord operator = new OperatorRecord(ord, username, taxNumber, admin);
        operator.id = id;
        operator.passwordHash = passwordHash;
        operator.origin = origin == null ? VALRINIA : origin;
        return operator;
    }

    public long getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public int getOrd() {
        return ord;
    }

    public String getUsername() {
        // Never null, so callers can compare without a null check.
        return username == null ? "" : username;
    }

    public String getName() {
        // A null or whitespace-only name falls back to the username. For example, name "  " with
        // username "ana" gives "ana".
        return name == null || name.trim().isEmpty() ? getUsername() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The raw field, which may be null or blank, unlike getName.
     */
    public String getNameOrNull() {
        return name;
    }

    String getPasswordHash() {
        return passwordHash;
    }

    public void setPassword(String password) {
        // The hash and plain password are updated together so they stay in step.
        this.passwordHash = PasswordHash.of(password);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    void setStoredPassword(String password) {
        // Sets only the plain password and leaves the stored hash untouched.
        this.password = password;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isLocal() {
        // Any origin other than "local", including VALRINIA, counts as not local.
        return LOCAL.equals(origin);
    }

    public String getTaxNumber() {
        return taxNumber == null ? "" : taxNumber;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isDeactivated() {
        // No factory sets this flag, so it starts false until setDeactivated is called.
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }
}
