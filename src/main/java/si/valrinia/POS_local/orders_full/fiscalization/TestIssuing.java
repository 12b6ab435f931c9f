package si.valrinia.POS_local.orders_full.fiscalization;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Testno izdajanje: računi se izdajo s testnimi podatki poslovnega prostora in naprave.
 */
public final class TestIssuing {

    /** SQL pogoj, ki izloči testne račune. */
    public static final String NOT_TEST_SQL = "NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST')";

    private static final String MARK = "TEST";

    /** Preferenca. */
    public static final String PREF = "PREF_FURS_TEST_ISSUING";
    public static final String ON = "DA";
    public static final String OFF = "NE";

    private TestIssuing() {
    }

    /**
     * Testno izdajanje je dovoljeno le izven produkcije ali v razvojni gradnji.
     */
    public static boolean isAllowed() {
        // Example: a production, non-debug build gives false. A product that does not fiscalize is
        // never allowed.
        return Product.fiscalizes() && (!Product.isProduction() || BuildConfig.DEBUG);
    }

    /**
     * Ali blagajna trenutno deluje v testnem načinu.
     */
    public static boolean isOn() {
        // The preference must equal ON exactly. When testing is not allowed, the stored value is
        // ignored.
        return isAllowed()
                && ON.equals(GPersistentString.Get(PREF));
    }

    /**
     * Testni podatki poslovnega prostora in naprave.
     */
    public static FursFiscalData data() {
        FursFiscalData data = new FursFiscalData();
        data.setTaxnum("TESTTEST");
        // Both ids use MARK, so invoices issued with this data match isTestRacun and are excluded
        // by NOT_TEST_SQL.
        data.setBusinessPremiseId(MARK);
        data.setElectronicDeviceId(MARK);
        return data;
    }

    /**
     * Ali je račun izdan s testnimi podatki.
     */
    public static boolean isTestRacun(OrderViewModel racun) {
        return racun != null
                && MARK.equals(racun.getBusinessPremiseId())
                && MARK.equals(racun.getElectronicDeviceId());
    }
}
