/*
 * Models the premise identifier as a choice between a real-estate description and a premise type
 * string, and writes it as fu:BPIdentifier. Each constructor sets the choice tag together with one
 * payload. toXml branches on that tag, nesting the real-estate element or a single fu:PremiseType
 * child.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:BPIdentifier: either a real-estate premise or a movable premise type (A, B or C).
 */
public class SFurs_BPIdentifier {
    private final SFursBPIdentifierChoice choice;
    private final SFurs_RealEstateBP real_estate_bp;
    private final String premise_type;

    public SFurs_BPIdentifier(SFurs_RealEstateBP real_estate_bp) {
        this.choice = SFursBPIdentifierChoice.RealEstateBP;
        this.real_estate_bp = real_estate_bp;
        // The unused payload is "" on this side and null on the other. toXml reads only the field
        // the choice selects, so neither placeholder is ever written, though getPremiseType
        // returns "" here.
        this.premise_type = "";
    }

    public SFurs_BPIdentifier(String premise_type) {
        this.choice = SFursBPIdentifierChoice.PremiseType;
        this.real_estate_bp = null;
        this.premise_type = premise_type;
    }

    public SFursBPIdentifierChoice getChoice() {
        return choice;
    }

    public SFurs_RealEstateBP getRealEstateBP() {
        return real_estate_bp;
    }

    public String getPremiseType() {
        return premise_type;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "BPIdentifier");
        if (choice == SFursBPIdentifierChoice.RealEstateBP)
            xmlRoot.appendChild(real_estate_bp.toXml(xmlDocument, xmlNamespace));
        else
            SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, "PremiseType", premise_type);
        return xmlRoot;
    }
}
