/*
 * Declares how operators are read, created, edited, deactivated and deleted, how local passwords
 * are set and verified, and how each operator's withheld permissions are kept.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;

/**
 * The operators: imported from Users.txt or created on the device, with their withheld permissions.
 */
public interface OperatorStore {

    class Factory {
        public static OperatorStore getStore(Context context) {
            // Returns a new OperatorStoreSql per call and falls back to
            // GGlobals.APPLICATION_CONTEXT when context is null.
            return new OperatorStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    List<OperatorRecord> getAll();
    List<OperatorRecord> getActive();
    void setDeactivated(String username, boolean deactivated);
    void setName(String username, String name);
    void setPassword(String username, String password);
    Long idOf(String taxNumber, String username);
    OperatorRecord findActive(String username);
    boolean verifyLocalPassword(String username, String candidate);
    int count();
    long insert(OperatorRecord operator);
    void update(OperatorRecord operator);
    /**
     * Permissions are keyed by the long id that insert returns. The name, password and
     * deactivation calls take a username instead.
     */
    Set<String> getWithheldPermissions(long operatorId);
    void setWithheldPermissions(long operatorId, Set<String> withheld);
    void delete(long id);
    boolean hasIssuedDocuments(long id);
    boolean usernameTaken(String username, long exceptId);
    void replaceAll(List<OperatorRecord> imported);
}
