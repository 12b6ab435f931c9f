/*
 * Holds the postal address of a real-estate business premise and writes it as an fu:Address
 * element. Values are fixed at construction. toXml emits Street, HouseNumber, the optional
 * HouseNumberAdditional, Community, City and PostalCode in that order, each through the shared
 * SFurs_BusinessPremise.append helper. Elements are created through the namespace manager rather
 * than the Document argument.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:Address of a real-estate premise. HouseNumberAdditional is left out when empty.
 */
public class SFurs_Address {
    private final String street;
    private final String house_number;
    private final String house_number_additional;
    private final String community;
    private final String city;
    private final String postal_code;

    public SFurs_Address(String street, String house_number, String house_number_additional, String community, String city, String postal_code) {
        this.street = street;
        this.house_number = house_number;
        this.house_number_additional = house_number_additional;
        this.community = community;
        this.city = city;
        this.postal_code = postal_code;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return house_number;
    }

    public String getHouseNumberAdditional() {
        return house_number_additional;
    }

    public String getCommunity() {
        return community;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "Address");
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "Street", street);
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "HouseNumber", house_number);
        // Append order is output order, so the optional element must sit between HouseNumber and
        // Community. Null and "" both skip it, while the other five fields are written even when
        // null or empty, giving an empty element.
        if (house_number_additional != null && !house_number_additional.isEmpty())
            SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "HouseNumberAdditional", house_number_additional);
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "Community", community);
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "City", city);
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "PostalCode", postal_code);
        return xmlRoot;
    }
}
