/*
 * Keeps the fiscal premise data as a JSON string through GPersistentString and rebuilds a
 * FursFiscalData with Gson on each read. Get also decides, for the named operation, whether
 * missing or closed data is allowed. GetOrNull and Is only report what is stored.
 */
package si.valrinia.POS_local.data.persistent;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class GPersistentFursData {
    private static final String PREF = "PREF_FURS_DATA";

    /**
     * Stored data wins; it is refused only when the premise is closed and PremiseClosure says the
     * operation is blocked.
     */
    synchronized public static FursFiscalData Get(String neededForOperation) throws Exception {
        String tmp = GPersistentString.Get(PREF);
        FursFiscalData saved = !tmp.equals("") ? GsonProvider.get().fromJson(tmp, FursFiscalData.class) : null;

        if (saved != null) {
            if (saved.isClosed() && PremiseClosure.blocks(neededForOperation)) {
                throw new Exception(PremiseClosure.closedMessage(saved));
            }
            return saved;
        }

        // No stored premise record: a test-issuing session uses its own test data.
        if (TestIssuing.isOn()) {
            return TestIssuing.data();
        }

        // With no stored data and no test session, only "printing" succeeds, with placeholder
        // identifiers. Every other operation string throws, including unknown ones.
        if (neededForOperation.equals("createInvoice"))
            throw new Exception("Naprava ni fiskalizirana. Ne morete ustvariti računa");

        if (neededForOperation.equals("printing")) {
            FursFiscalData ffd = new FursFiscalData();
            ffd.setTaxnum("TESTTEST");
            ffd.setBusinessPremiseId("TEST");
            ffd.setElectronicDeviceId("TEST");
            return ffd;
        }
        if (neededForOperation.equals("fiscalization")) {
            throw new Exception("Naprava ni fiskalizirana. Ne morete fiskalizirati računa.");
        }

        if (neededForOperation.equals("storno")) {
            throw new Exception("Naprava ni fiskalizirana. Ne morete stornirati računa.");
        }

        if (neededForOperation.equals("exporting")) {
            throw new Exception("Naprava ni fiskalizirana. Ne morete izvoziti.");
        }

        throw new Exception("Unknown purpose of retrieving fiscalization data");
    }

    /**
     * The class lock is the same one the synchronized static methods use, so reads never overlap a
     * Set.
     */
    public static FursFiscalData GetOrNull(){
        synchronized (GPersistentFursData.class){
            String tmp = GPersistentString.Get(PREF);
            return !tmp.equals("") ? GsonProvider.get().fromJson(tmp, FursFiscalData.class) : null;
        }
    }

    synchronized public static boolean Is() {
        // True for any stored record, even a closed premise.
        return GPersistentFursData.GetOrNull()!=null;
    }

    /**
     * The string is stored unchecked; a malformed value fails only later, when it is parsed.
     */
    synchronized public static void Set(String sifrant) {
        GPersistentString.Set(PREF, sifrant);
    }
}
