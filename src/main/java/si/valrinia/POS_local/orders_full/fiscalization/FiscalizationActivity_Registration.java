/*
 * Registers a business premise with the FURS fiscal service and stores the result on the device. A
 * caller goes through one of the two sendFursRegistrationRequest overloads, which first store the
 * certificate and then build a CFurs client from PersistedFiscallizationCertificate.getInstance()
 * and send the request. The outcome is logged and handed to the success or failure callback given
 * to the constructor. persistFiscalData copies the premise identifiers from a request into a
 * FursFiscalData record, writes it as JSON to GPersistentFursData and adds it to the premise
 * registration store.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.net.Uri;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.CFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFursBPIdentifierChoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;

public class FiscalizationActivity_Registration {
    FiscalizationActivity activity;
    /**
     * Selects the production or test FURS environment for the CFurs client and is also written
     * into every event log entry.
     */
    boolean isProduction;

    Consumer<Exception> onRegisterFailed;
    /**
     * Receives both the request that was sent and the response, so a caller can pass the request
     * on to persistFiscalData.
     */
    BiConsumer<SFurs_BusinessPremiseRequest, SFurs_BusinessPremiseResponse> onRegisterSuccess;

    public FiscalizationActivity_Registration(FiscalizationActivity activity,
                                              BiConsumer<SFurs_BusinessPremiseRequest, SFurs_BusinessPremiseResponse> onRegisterSuccess,
                                              Consumer<Exception> onRegisterFailed,
                                              boolean isProduction) {
        this.activity = activity;
        this.isProduction = isProduction;
        this.onRegisterFailed = onRegisterFailed;
        this.onRegisterSuccess = onRegisterSuccess;
    }




    /**
     * If storing the certificate throws, the exception reaches the caller and no request is sent,
     * so neither callback runs.
     */
    public void sendFursRegistrationRequest(Uri certificateUri, String certificateGeslo, SFurs_BusinessPremiseRequest req) throws Exception {
        // Store the fiscallization certificate for future usage
        PersistedFiscallizationCertificate.storeCertificate(activity.getApplicationContext(), certificateUri, certificateGeslo);

        sendFursRegistration(req);
    }

    public void sendFursRegistrationRequest(String base64certificate, String certificateGeslo, SFurs_BusinessPremiseRequest req) throws Exception {
        // Store the fiscallization certificate for future usage
        PersistedFiscallizationCertificate.storeCertificate(activity.getApplicationContext(), base64certificate, certificateGeslo);

        sendFursRegistration(req);
    }




    /**
     * Each outcome ends in exactly one callback. An exception thrown inside onRegisterSuccess is
     * also caught below, so it is logged as a failure and reported to onRegisterFailed.
     */
    private void sendFursRegistration(SFurs_BusinessPremiseRequest req) {
        // Get instance of FURS class configurator
        CFurs furs = new CFurs(isProduction, PersistedFiscallizationCertificate.getInstance());

        // Create FURS BusinessPremise object for sending through protocol
        CFurs_BusinessPremise bp = new CFurs_BusinessPremise(furs, activity.getApplicationContext());
        try {
            // Send registration request and receive response
            SFurs_BusinessPremiseResponse response = bp.FursBusinessPremise(req);
            // A response that carries an error is a refusal, as it is for a closure.
            String refusal = errorFrom(response);
            // An empty string from errorFrom means no refusal. A null response therefore counts as
            // success.
            if (!refusal.isEmpty()) throw new Exception("FURS je zavrnil registracijo: " + refusal);
            logRegistration(req, true, "");
            onRegisterSuccess.accept(req, response);
        }
        catch (Exception ex) {
            // The detail can be null when the exception has no message.
            logRegistration(req, false, ex.getMessage());
            onRegisterFailed.accept(ex);
        }
    }

    private void logRegistration(SFurs_BusinessPremiseRequest req, boolean accepted, String detail) {
        // The entry also reads the device id and taxpayer checkbox from the activity's view. Any
        // exception is swallowed, so a logging problem never changes which callback runs.
        try {
            EventLog.fursRegistration(req,
                    activity.activityView.electronicDeviceId.getText().toString(),
                    activity.activityView.davcniZavezanec.isChecked(),
                    isProduction,
                    accepted,
                    detail);
        }
        catch (Exception ignored) {}
    }

    /**
     * Returns an empty string unless the response carries a code or a message. Java string
     * concatenation prints a missing part as "null", so a null code with message "m" yields "null
     * m".
     */
    private String errorFrom(SFurs_BusinessPremiseResponse response) {
        if(response == null || response.getError() == null) return "";

        String code = response.getError().getError_code();
        String message = response.getError().getError_message();
        if((code == null || code.isEmpty()) && (message == null || message.isEmpty())) return "";
        return code + " " + message;
    }


    /**
     * Requires req.getBusinessPremise() to be non-null. Only the identifier fields that match the
     * chosen identifier kind are filled in.
     */
    void persistFiscalData(SFurs_BusinessPremiseRequest req, String electronicDeviceId, boolean davcniZavezanec) {
        SFurs_BusinessPremise businessPremise = req.getBusinessPremise();

        // Store the fiscallized businessPremiseId for future usage
        FursFiscalData fiscalData = new FursFiscalData();
        fiscalData.setTaxnum(businessPremise.getTaxNumber());
        fiscalData.setBusinessPremiseId(businessPremise.getBusinessPremiseId());
        fiscalData.setElectronicDeviceId(electronicDeviceId);
        fiscalData.setDavcniZavezanec(davcniZavezanec);
        fiscalData.setRegisteredAt(System.currentTimeMillis());

        SFurs_BPIdentifier bpId = businessPremise.getBpIdentifier();
        if (bpId != null){
            // For a premise-type identifier, only the type is stored. The cadastral and address
            // fields keep the defaults of a new FursFiscalData.
            if (bpId.getChoice() == SFursBPIdentifierChoice.PremiseType) {
                fiscalData.setPremiseType(bpId.getPremiseType());

            } else if (bpId.getChoice() == SFursBPIdentifierChoice.RealEstateBP) {
                // For a real-estate identifier, the premise type is set to an empty string. The
                // property and address parts are copied only where they are present.
                fiscalData.setPremiseType("");
                SFurs_RealEstateBP realEstate = bpId.getRealEstateBP();
                if (realEstate != null) {
                    SFurs_PropertyID propId = realEstate.getPropertyId();
                    if (propId != null) {
                        fiscalData.setCadastralNumber(propId.getCadastralNumber());
                        fiscalData.setBuildingNumber(propId.getBuildingNumber());
                        fiscalData.setBuildingSectionNumber(propId.getBuildingSectionNumber());
                    }
                    SFurs_Address addr = realEstate.getAddress();
                    if (addr != null) {
                        fiscalData.setStreet(addr.getStreet());
                        fiscalData.setHouseNumber(addr.getHouseNumber());
                        fiscalData.setHouseNumberAdditional(addr.getHouseNumberAdditional());
                        fiscalData.setCity(addr.getCity());
                        fiscalData.setCommunity(addr.getCommunity());
                        fiscalData.setPostalCode(addr.getPostalCode());
                    }
                }
            }
        }

        // The same record goes to two places: as JSON into GPersistentFursData, and as a
        // PremiseRegistration entry in the SQLite-backed store.
        String saved = GsonProvider.get().toJson(fiscalData);
        GPersistentFursData.Set(saved);
        PremiseRegistrationStore.Factory.getStore(activity.getApplicationContext())
                .record(PremiseRegistration.of(fiscalData, "device", false));
    }




}
