/*
 * Turns form field values into a business premise request for the fiscal service. An empty type
 * selection builds a real-estate identifier from the parsed cadastral, building and section
 * numbers and an address. Any other selection is passed straight to the identifier constructor and
 * the property and address arguments are ignored. Each request gets a new header, one software
 * supplier identified by a fixed tax number, and a validity date built from epoch milliseconds.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise;

import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier_Choice;

public class BusinessPremiseRequestAdapter {

    /**
     * Sent as the software supplier's tax number in every request built here.
     */
    public static final String SOFTWARE_SUPPLIER_TAX_NUMBER = "84046597";

    /**
     * An empty value selects the real-estate branch of go. A null value makes the equals check
     * throw NullPointerException.
     */
    String businessPremiseTypeSelection = "";

    public BusinessPremiseRequestAdapter (String businessPremiseTypeSelection) {
        this.businessPremiseTypeSelection = businessPremiseTypeSelection;
    }


    public SFurs_BusinessPremiseRequest go(
            String taxNumberValue, String businessPremiseIDValue, String cadastralNumberValue, String buildingNumberValue,
            String buildingSectionNumberValue, String streetValue, String houseNumberValue, String houseNumberAdditionalValue,
            String communityValue, String cityValue, String postalCodeValue,
            long validityDateValue

    ) throws Exception {

        // validityDateValue is milliseconds since the epoch, so 0 gives midnight UTC on
        // 1970-01-01.
        Date validityDate = new Date(validityDateValue);

        // Software supplier
        ArrayList<SFurs_SoftwareSupplier> supplier = new ArrayList<>();
        supplier.add(
                new SFurs_SoftwareSupplier(SFurs_SoftwareSupplier_Choice.TaxNumber, SOFTWARE_SUPPLIER_TAX_NUMBER)
        );

        // Choice
        SFurs_BPIdentifier id;
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text such as "" or
        // "12a", so all three numbers must hold digits on this branch.
        if (businessPremiseTypeSelection.equals(""))
            id = new SFurs_BPIdentifier(
              new SFurs_RealEstateBP(
                      new SFurs_PropertyID(
                              Integer.parseInt(cadastralNumberValue),
                              Integer.parseInt(buildingNumberValue),
                              Integer.parseInt(buildingSectionNumberValue)
                      ),
                      new SFurs_Address(
                              streetValue,
                              houseNumberValue,
                              houseNumberAdditionalValue != null ? houseNumberAdditionalValue.trim() : "",
                              communityValue,
                              cityValue,
                              postalCodeValue
                      )
              )
            );
        else
            id = new SFurs_BPIdentifier(businessPremiseTypeSelection);


        // The two empty strings are passed into fixed positions of the premise constructor,
        // alongside the single-entry supplier list.
        SFurs_BusinessPremiseRequest business_premise_request = new SFurs_BusinessPremiseRequest(
                new SFurs_Header(),
                new SFurs_BusinessPremise(
                    taxNumberValue,
                    businessPremiseIDValue,
                    id,
                    validityDate,
                    "",
                    supplier,
                    ""
                )
        );
        return business_premise_request;
    }
}
