/*
 * Holds the three integer numbers that locate a real-estate premise and writes them as
 * fu:PropertyID. The children are CadastralNumber, BuildingNumber and BuildingSectionNumber, in
 * that order. Each value is converted with String.valueOf and added through
 * SFurs_BusinessPremise.append.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:PropertyID: cadastral community, building and building section numbers.
 */
public class SFurs_PropertyID {
    private final int cadastral_number;
    private final int building_number;
    private final int building_section_number;

    public SFurs_PropertyID(int cadastral_number, int building_number, int building_section_number) {
        this.cadastral_number = cadastral_number;
        this.building_number = building_number;
        this.building_section_number = building_section_number;
    }

    public int getCadastralNumber() {
        return cadastral_number;
    }

    public int getBuildingNumber() {
        return building_number;
    }

    public int getBuildingSectionNumber() {
        return building_section_number;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "PropertyID");
        // Numbers are written in plain decimal without padding, for example 42 becomes "42". A
        // negative value keeps its minus sign, since nothing is range-checked.
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "CadastralNumber", String.valueOf(cadastral_number));
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "BuildingNumber", String.valueOf(building_number));
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "BuildingSectionNumber", String.valueOf(building_section_number));
        return xmlRoot;
    }
}
