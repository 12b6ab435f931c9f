/*
 * A plain bean for the premise and device registration. It is filled and read field by field
 * through matching getters and setters, and nothing checks one field against another. An object
 * made by the no-argument constructor starts with "" in every String field and 0 in every number.
 * Because of this, a value that was never set comes back as "" or 0 rather than null. Only
 * closedAt decides whether the premise counts as closed.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

/**
 * The registered business premise and device, stored as JSON (pref PREF_FURS_DATA). Times are
 * epoch milliseconds; 0 means not set.
 */
public class FursFiscalData {
    /**
     * The identity strings start as "" so their getters return a string before any setter runs,
     * but a setter can still store null.
     */
    private String taxnum = "";
    private String businessPremiseId = "";
    private String electronicDeviceId = "";
    private boolean davcniZavezanec;

    private String premiseType = "";
    /**
     * The cadastral and building numbers are ints whose unset value is 0, and nothing tells that
     * apart from a stored 0.
     */
    private int cadastralNumber;
    private int buildingNumber;
    private int buildingSectionNumber;
    private String street = "";
    private String houseNumber = "";
    private String houseNumberAdditional = "";
    private String community = "";
    private String city = "";
    private String postalCode = "";

    /**
     * Epoch milliseconds; 0 means the premise has not been registered.
     */
    private long registeredAt;
    /**
     * isClosed tests closedAt > 0, so a negative value reads as open, the same as 0.
     */
    private long closedAt;

    public String getTaxnum() { return taxnum; }
    public void setTaxnum(String taxnum) { this.taxnum = taxnum; }

    public String getBusinessPremiseId() { return businessPremiseId; }
    public void setBusinessPremiseId(String businessPremiseId) { this.businessPremiseId = businessPremiseId; }

    public String getElectronicDeviceId() { return electronicDeviceId; }
    public void setElectronicDeviceId(String electronicDeviceId) { this.electronicDeviceId = electronicDeviceId; }

    public boolean isDavcniZavezanec() { return davcniZavezanec; }
    public void setDavcniZavezanec(boolean davcniZavezanec) { this.davcniZavezanec = davcniZavezanec; }

    public String getPremiseType() { return premiseType; }
    public void setPremiseType(String premiseType) { this.premiseType = premiseType; }

    public int getCadastralNumber() { return cadastralNumber; }
    public void setCadastralNumber(int cadastralNumber) { this.cadastralNumber = cadastralNumber; }

    public int getBuildingNumber() { return buildingNumber; }
    public void setBuildingNumber(int buildingNumber) { this.buildingNumber = buildingNumber; }

    public int getBuildingSectionNumber() { return buildingSectionNumber; }
    public void setBuildingSectionNumber(int buildingSectionNumber) { this.buildingSectionNumber = buildingSectionNumber; }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }

    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }

    public String getHouseNumberAdditional() { return houseNumberAdditional; }
    public void setHouseNumberAdditional(String houseNumberAdditional) { this.houseNumberAdditional = houseNumberAdditional; }

    public String getCommunity() { return community; }
    public void setCommunity(String community) { this.community = community; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public long getRegisteredAt() { return registeredAt; }
    public void setRegisteredAt(long registeredAt) { this.registeredAt = registeredAt; }

    public long getClosedAt() { return closedAt; }
    /**
     * Setting 0 here makes isClosed report the premise as open again.
     */
    public void setClosedAt(long closedAt) { this.closedAt = closedAt; }

    /**
     * Derived from closedAt, so JSON stored before closures existed still reads as open.
     */
    public boolean isClosed() { return closedAt > 0; }
}
