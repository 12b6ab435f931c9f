/*
 * Builds, sends and records the closing of a registered business premise with the tax authority
 * service, using the premise data stored on the device. close reads the stored data and rejects it
 * if it is missing or already closed. It then builds the request through request and identifier,
 * sends it via CFurs_BusinessPremise, and uses refusal to decide whether the response is an
 * acceptance. Only after acceptance is the closing time set, the data re-saved as JSON and a
 * registration entry written, and each outcome is logged with EventLog. blocks, closedMessage and
 * closedOn serve callers that must stop invoicing once the premise reports it is closed.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.CFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier_Choice;

/**
 * Zaprtje poslovnega prostora pri FURS (oznaka zaprtja Z).
 */
public final class PremiseClosure {

    private PremiseClosure() {}

    /**
     * Ali je dejanje s tem namenom po zaprtju prostora onemogočeno.
     */
    public static boolean blocks(String purpose) {
        // Only these three purpose strings are blocked; any other value, including null, returns
        // false, because equals is called on the literal.
        return "createInvoice".equals(purpose)
                || "fiscalization".equals(purpose)
                || "storno".equals(purpose);
    }

    public static String closedMessage(FursFiscalData data) {
        // The text includes the closing time from closedOn, so it only makes sense once a closing
        // time is stored; both callers in the document use it only after isClosed returns true.
        return "Poslovni prostor " + data.getBusinessPremiseId()
                + " je bil zaprt " + closedOn(data)
                + ". Izdajanje in fiskalizacija računov na tej blagajni nista več mogoča,"
                + " dokler ne registrirate novega poslovnega prostora (Nastavitve > Fiskalizacija).";
    }

    public static String closedOn(FursFiscalData data) {
        // A new formatter is created on each call with the device default locale and time zone,
        // giving day.month.year and a 24-hour hour:minute; getClosedAt is read as epoch
        // milliseconds, matching what close stores from System.currentTimeMillis.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(new Date(data.getClosedAt()));
    }

    /**
     * Sestavi zahtevek za zaprtje prostora iz podatkov, shranjenih na napravi.
     */
    public static SFurs_BusinessPremiseRequest request(FursFiscalData data, Date closedOn) throws Exception {
        // Checked here as well because request is public and can be called without close's earlier
        // check.
        if (data == null) {
            throw new Exception("Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
        }
        // Whitespace-only values count as missing through isEmpty; the check runs before any
        // network work, so a failure here sends nothing and logs nothing from close.
        if (isEmpty(data.getTaxnum()) || isEmpty(data.getBusinessPremiseId())) {
            throw new Exception("Podatki o registraciji poslovnega prostora na napravi manjkajo.");
        }

        List<SFurs_SoftwareSupplier> suppliers = new ArrayList<>();
        // The request carries a single software-supplier entry, identified by tax number.
        suppliers.add(new SFurs_SoftwareSupplier(SFurs_SoftwareSupplier_Choice.TaxNumber, "00000000"));

        SFurs_Header header = new SFurs_Header();
        // closedOn is passed as the premise date and CLOSING_TAG marks the request as a closing;
        // identifier may throw, which aborts before any request object exists.
        SFurs_BusinessPremise premise = new SFurs_BusinessPremise(
                data.getTaxnum(),
                data.getBusinessPremiseId(),
                identifier(data),
                closedOn,
                CLOSING_TAG,
                suppliers,
                "");

        return new SFurs_BusinessPremiseRequest(header, premise);
    }

    public static final String CLOSING_TAG = "Z";

    /**
     * Treats null, empty and whitespace-only strings alike as missing.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Prostor identificira z vrsto prostora ali, če je ni, z nepremičnino in naslovom.
     */
    private static SFurs_BPIdentifier identifier(FursFiscalData data) throws Exception {
        // A non-blank premise type is enough on its own and is trimmed; a null or blank type falls
        // through to the real-estate form.
        String type = data.getPremiseType() == null ? "" : data.getPremiseType().trim();
        if (!type.isEmpty()) {
            return new SFurs_BPIdentifier(type);
        }

        // The real-estate form needs a positive cadastral number plus a street, city and postal
        // code; building numbers and the house number are passed as stored, without checks.
        if (data.getCadastralNumber() <= 0 || isEmpty(data.getStreet())
                || isEmpty(data.getCity()) || isEmpty(data.getPostalCode())) {
            throw new Exception("Podatki o poslovnem prostoru (katastrska številka, naslov) niso shranjeni na napravi, ker je"
                    + " bila registracija opravljena s starejšo različico. Prostor zaprite prek portala eDavki ali ga najprej ponovno registrirajte.");
        }

        // Optional parts are normalised: a null house-number addition or community becomes an
        // empty string, and the addition is trimmed.
        return new SFurs_BPIdentifier(new SFurs_RealEstateBP(
                new SFurs_PropertyID(
                        data.getCadastralNumber(),
                        data.getBuildingNumber(),
                        data.getBuildingSectionNumber()),
                new SFurs_Address(
                        data.getStreet(),
                        data.getHouseNumber(),
                        data.getHouseNumberAdditional() == null ? "" : data.getHouseNumberAdditional().trim(),
                        data.getCommunity() != null ? data.getCommunity() : "",
                        data.getCity(),
                        data.getPostalCode())));
    }

    /**
     * Pošlje zaprtje na FURS in ga po sprejemu shrani na napravo.
     *
     * @throws Exception če FURS zaprtja ni sprejel; {@code data} se v tem primeru ne spremeni.
     */
    public static void close(Context context, IFiscallizationCertificate certificate, boolean production) throws Exception {
        // The closing time set below reaches storage only through the explicit Set call further
        // down.
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) {
            throw new Exception("Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
        }
        // A premise that is already closed is rejected before contacting the service, so a second
        // closing sends nothing.
        if (data.isClosed()) {
            throw new Exception(closedMessage(data));
        }

        // The request date is taken now, while the stored closing time is taken after acceptance,
        // so the two can differ by the round-trip time.
        SFurs_BusinessPremiseRequest request = request(data, new Date());
        CFurs furs = new CFurs(production, certificate);
        CFurs_BusinessPremise premise = new CFurs_BusinessPremise(furs, context);

        SFurs_BusinessPremiseResponse response;
        // Transport or service exceptions are logged as a failed closure with their message and
        // then rethrown unchanged.
        try {
            response = premise.FursBusinessPremise(request);
        } catch (Exception ex) {
            EventLog.fursClosure(request, data.getElectronicDeviceId(), production, false, ex.getMessage());
            throw ex;
        }

        // A response can arrive and still be a refusal; refusal turns it into text, and null means
        // accepted.
        String refusal = refusal(response);
        if (refusal != null) {
            EventLog.fursClosure(request, data.getElectronicDeviceId(), production, false, refusal);
            throw new Exception("FURS je zavrnil zaprtje poslovnega prostora: " + refusal);
        }

        // Zaprtje se na napravi zabeleži šele, ko ga je FURS sprejel.
        data.setClosedAt(System.currentTimeMillis());
        // Saved before the registration store entry, so if recording fails afterwards the device
        // is already marked closed.
        GPersistentFursData.Set(GsonProvider.get().toJson(data));

        // Adds an entry built from the now-closed data to the premise registration store, tagged
        // "device".
        PremiseRegistrationStore.Factory.getStore(context).record(PremiseRegistration.of(data, "device", true));
        EventLog.fursClosure(request, data.getElectronicDeviceId(), production, true, "");
    }

    /**
     * Vrne razlog zavrnitve ali {@code null}, če odgovor ne vsebuje napake.
     */
    static String refusal(SFurs_BusinessPremiseResponse response) {
        // A missing response counts as a refusal, so close never marks the premise closed without
        // a reply.
        if (response == null) {
            return "FURS ni odgovoril.";
        }
        if (response.getError() == null) {
            return null;
        }

        String code = response.getError().getError_code();
        String message = response.getError().getError_message();

        boolean codeEmpty = (code == null || code.trim().isEmpty());
        boolean msgEmpty = (message == null || message.trim().isEmpty());
        // An error object whose code and message are both blank is treated as no error, so close
        // accepts the closing.
        if (codeEmpty && msgEmpty) {
            return null;
        }

        // Joins whichever parts are present: code "E1" with message "text" gives "E1 text", a
        // blank code gives just "text", and a blank message gives "E1 " with a trailing space.
        return (codeEmpty ? "" : code + " ") + (msgEmpty ? "" : message);
    }
}
