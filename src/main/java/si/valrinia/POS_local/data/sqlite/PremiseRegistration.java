package si.valrinia.POS_local.data.sqlite;

import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * One FURS premise registration (prijava poslovnega prostora). Carries the
 * parameter set, the provenance of the registration ({@link #origin}) and
 * whether it was an odjava (closure).
 */
public class PremiseRegistration {

    public static final String ORIGIN_DEVICE = "device";
    public static final String ORIGIN_MIGRATED = "migrated";
    public static final String ORIGIN_RESTORED = "restored";

    public long id;

    /**
     * String fields start as "" so toFiscalData never hands null to the setters for a fresh
     * record. Values read back from the store replace these defaults.
     */
    public String taxNumber = "";

    public String businessPremiseId = "";
    public String electronicDeviceId = "";
    public boolean vatLiable;

    // Optional registration parameters.
    public String premiseType = "";
    public int cadastralNumber;
    public int buildingNumber;
    public int buildingSectionNumber;
    public String street = "";
    public String houseNumber = "";
    public String houseNumberAdditional = "";
    public String community = "";
    public String city = "";
    public String postalCode = "";

    /**
     * These timestamps are neither filled by of() nor passed on by toFiscalData(). They stay null
     * unless set directly.
     */
    public String validityFrom;
    public String sentAt;
    public String acceptedAt;

    /** True when this record is an odjava (closure). */
    public boolean closure;

    /** Where the registration came from — see the ORIGIN_* constants. */
    public String origin = ORIGIN_DEVICE;

    /** This registration as a {@link FursFiscalData} set. */
    public FursFiscalData toFiscalData() {
        // Carries only the parameter set. id, timestamps, closure and origin are left out.
        FursFiscalData f = new FursFiscalData();
        f.setTaxnum(taxNumber);
        f.setBusinessPremiseId(businessPremiseId);
        f.setElectronicDeviceId(electronicDeviceId);
        f.setDavcniZavezanec(vatLiable);
        f.setPremiseType(premiseType);
        f.setCadastralNumber(cadastralNumber);
        f.setBuildingNumber(buildingNumber);
        f.setBuildingSectionNumber(buildingSectionNumber);
        f.setStreet(street);
        f.setHouseNumber(houseNumber);
        f.setHouseNumberAdditional(houseNumberAdditional);
        f.setCommunity(community);
        f.setCity(city);
        f.setPostalCode(postalCode);
        return f;
    }

    /** Builds a record from the given fiscal data, with the given provenance. */
    public static PremiseRegistration of(FursFiscalData f, String origin, boolean closure) {
        PremiseRegistration r = new PremiseRegistration();
        // Strings go through text() so nulls from the fiscal data become "". Numbers and the VAT
        // flag are copied as they are.
        r.taxNumber = text(f.getTaxnum());
        r.businessPremiseId = text(f.getBusinessPremiseId());
        r.electronicDeviceId = text(f.getElectronicDeviceId());
        r.vatLiable = f.isDavcniZavezanec();
        r.premiseType = text(f.getPremiseType());
        r.cadastralNumber = f.getCadastralNumber();
        r.buildingNumber = f.getBuildingNumber();
        r.buildingSectionNumber = f.getBuildingSectionNumber();
        r.street = text(f.getStreet());
        r.houseNumber = text(f.getHouseNumber());
        r.houseNumberAdditional = text(f.getHouseNumberAdditional());
        r.community = text(f.getCommunity());
        r.city = text(f.getCity());
        r.postalCode = text(f.getPostalCode());
        r.origin = origin;
        r.closure = closure;
        return r;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
