/*
 * Holds one buyer as a mutable Serializable bean: address and contact fields, tax identifiers, the
 * eslog fields, and its origin and overriddenFields. Every text field starts as "" and setters
 * accept null, so each text getter turns null back into "". The two boolean helpers at the end
 * read origin and overriddenFields to tell local, imported and locally edited partners apart.
 */
package si.valrinia.POS_local.data.sqlite;

import java.io.Serializable;

/**
 * One buyer, as stored in the {@code partners} table.
 * Text getters never return null: a missing value reads as "".
 */
public class PartnerRecord implements Serializable {

    /**
     * id and ord are plain primitives that start at 0; the class never sets them itself.
     */
    private long id;
    private int ord;
    private String code = "";
    private String name = "";
    private String street = "";
    private String postCode = "";
    private String city = "";
    private String phone = "";
    private String fax = "";
    private String contact = "";
    private String email = "";
    /**
     * vatId, taxNumber and registrationNumber are free text; the class checks no format on them.
     */
    private String vatId = "";
    private String taxNumber = "";
    private String registrationNumber = "";
    /**
     * Both eslog values are plain strings, and the class puts no rule or format on them.
     */
    private String eslogExchange = "";
    private String eslogBarcodes = "";
    /**
     * Starts as the imported origin, so a partner made with the no-argument constructor counts as
     * imported until origin is set to "local".
     */
    private String origin = "valrinia";
    private String overriddenFields = "";
    /**
     * Starts false and is independent of vatId: nothing here keeps the flag and the number
     * consistent.
     */
    private boolean vatLiable;

    public PartnerRecord() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public int getOrd() { return ord; }
    public void setOrd(int ord) { this.ord = ord; }

    /**
     * Each getter below maps a null passed through its setter to "", so callers can use isEmpty()
     * or equals() without a null check.
     */
    public String getCode() { return code == null ? "" : code; }
    public void setCode(String code) { this.code = code; }

    public String getName() { return name == null ? "" : name; }
    public void setName(String name) { this.name = name; }

    public String getStreet() { return street == null ? "" : street; }
    public void setStreet(String street) { this.street = street; }

    public String getPostCode() { return postCode == null ? "" : postCode; }
    public void setPostCode(String postCode) { this.postCode = postCode; }

    public String getCity() { return city == null ? "" : city; }
    public void setCity(String city) { this.city = city; }

    public String getPhone() { return phone == null ? "" : phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getFax() { return fax == null ? "" : fax; }
    public void setFax(String fax) { this.fax = fax; }

    public String getContact() { return contact == null ? "" : contact; }
    public void setContact(String contact) { this.contact = contact; }

    public String getEmail() { return email == null ? "" : email; }
    public void setEmail(String email) { this.email = email; }

    public String getVatId() { return vatId == null ? "" : vatId; }
    public void setVatId(String vatId) { this.vatId = vatId; }

    public String getTaxNumber() { return taxNumber == null ? "" : taxNumber; }
    public void setTaxNumber(String taxNumber) { this.taxNumber = taxNumber; }

    public String getRegistrationNumber() { return registrationNumber == null ? "" : registrationNumber; }
    public void setRegistrationNumber(String registrationNumber) { this.registrationNumber = registrationNumber; }

    public String getEslogExchange() { return eslogExchange == null ? "" : eslogExchange; }
    public void setEslogExchange(String eslogExchange) { this.eslogExchange = eslogExchange; }

    public String getEslogBarcodes() { return eslogBarcodes == null ? "" : eslogBarcodes; }
    public void setEslogBarcodes(String eslogBarcodes) { this.eslogBarcodes = eslogBarcodes; }

    public String getOrigin() { return origin == null ? "" : origin; }
    public void setOrigin(String origin) { this.origin = origin; }

    public String getOverriddenFields() { return overriddenFields == null ? "" : overriddenFields; }
    public void setOverriddenFields(String overriddenFields) { this.overriddenFields = overriddenFields; }

    public boolean isVatLiable() { return vatLiable; }
    public void setVatLiable(boolean vatLiable) { this.vatLiable = vatLiable; }

    /** Created on this device rather than imported from Valrinia. */
    public boolean isLocal() {
        // Reads the field directly and compares exactly, so null, "LOCAL" or any other value gives
        // false.
        return "local".equals(origin);
    }

    /** Some imported values were edited locally. */
    public boolean isOverridden() {
        // Goes through the getter, so null and "" both give false; any other text, even
        // whitespace, gives true.
        return !getOverriddenFields().isEmpty();
    }
}
