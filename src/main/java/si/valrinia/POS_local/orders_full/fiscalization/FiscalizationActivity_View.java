/*
 * Drives the business-premise registration screen. render inflates the layout, binds the widgets
 * and fills the premise-type spinner. It then restores saved values from SharedPreferences and
 * proposes starting document numbers from the order store. Until the "confirmed" preference is
 * true, a confirm button validates the form, saves it, starts registration on the activity and
 * locks the fields, and edits in the main text fields are written back to preferences as they
 * happen. Picking a lettered premise type hides the address fields and skips their validation.
 * Other code reads the form through prefill, the starting-number getters and
 * adaptViewToBusinessPremiseRequest.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.BusinessPremiseRequestAdapter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;

/**
 * Widget fields stay null until loadAllReferences runs after setContentView, so every other method
 * here must be called only after render has run.
 */
public class FiscalizationActivity_View {

    FiscalizationActivity activity;
    private EditText cadastralNumber;
    private EditText buildingNumber;
    private EditText buildingSectionNumber;
    private EditText street;
    private EditText houseNumber;
    private EditText houseNumberAdditional;
    private EditText community;
    private EditText city;
    private EditText postalCode;
    Button certifikatButton;
    public EditText certifikatGeslo;
    EditText taxNumber;
    EditText businessPremiseID;
    Spinner businessPremiseType;
    public EditText electronicDeviceId;
    public SwitchCompat davcniZavezanec;
    /**
     * Supplied by the activity and run on each certificate button click; this class does no
     * certificate work of its own.
     */
    Runnable onCertificateButtonClicked;
    private DatePicker validityDate;
    private EditText startingInvoiceNumber;
    private EditText startingDobavnicaNumber;

    public FiscalizationActivity_View(FiscalizationActivity activity, Runnable onCertificateButtonClicked) {
        this.activity = activity;
        this.onCertificateButtonClicked = onCertificateButtonClicked;
    }

    /**
     * Order matters. setContentView must come first because findViewById searches the inflated
     * layout. The spinner adapter must be set before loadSettingsDataModel, or the saved spinner
     * position would be applied to an empty spinner. isProduction is not read in this method.
     */
    public void render(SharedPreferences sharedPreferences, boolean isProduction) {
        activity.setContentView(R.layout.activity_fiscalization);
        loadAllReferences();

        certifikatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertificateButtonClicked.run();
            }
        });

        // spinner
        setBusinessPremiseSpinnerAdapter();
        loadSettingsDataModel(sharedPreferences);

        // Runs after loadSettingsDataModel, so the proposed starting numbers are what the fields
        // show; they are not restored from preferences.
        autoDetectStartingNumbers();

        // Once confirmed, the form is locked and no confirm listener or text watchers are
        // attached, so nothing on screen is saved again.
        if (sharedPreferences.getBoolean("confirmed", false)) {
            ableFields(false);
        } else {
            Button confirmButton = activity.findViewById(R.id.business_premise_confirm_button);
            // On valid input the values are saved before registration starts, and fields are
            // locked after it returns. On invalid input only a toast is shown, though
            // validateFields may also have put an error on the tax field.
            confirmButton.setOnClickListener(v -> {
                if (validateFields()) {
                    saveSettingsDataModel(sharedPreferences);
                    activity.onRegisterStart_ButtonClick();
                    ableFields(false);
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Podatki niso pravilno izpoljeni. Ne morem registrirati.", Toast.LENGTH_SHORT).show();
                }
            });
            // Watchers are attached after all initial setText calls, so loading and number
            // detection do not trigger saves.
            addTextChangedListenersToAllFields(sharedPreferences);
        }
    }

    /**
     * Proposes the number after the highest stored one, per document kind. For example, a last
     * "racun" of 41 gives 42, while 0 or a negative result gives 1.
     */
    private void autoDetectStartingNumbers() {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        int lastInv = store.lastNumber("racun");
        int startInv = (lastInv > 0) ? (lastInv + 1) : 1;
        startingInvoiceNumber.setText(String.valueOf(startInv));
        int lastDob = store.lastNumber("dobavnica");
        int startDob = (lastDob > 0) ? (lastDob + 1) : 1;
        startingDobavnicaNumber.setText(String.valueOf(startDob));
    }

    /**
     * Parses the trimmed text. Empty, non-numeric (for example "12a") or out-of-int-range text
     * yields 1. A negative entry such as "-5" is returned as is.
     */
    public int getStartingInvoiceNumber() {
        try {
            return Integer.parseInt(startingInvoiceNumber.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Same parsing and fallback to 1 as getStartingInvoiceNumber, for the delivery-note field.
     */
    public int getStartingDobavnicaNumber() {
        try {
            return Integer.parseInt(startingDobavnicaNumber.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Position 0 is the empty entry for a real-estate premise, and A, B and C sit at positions 1
     * to 3. prefill and the saved spinner position both depend on this order.
     */
    private void setBusinessPremiseSpinnerAdapter() {
        List<String> premiseTypes = new ArrayList<>();
        premiseTypes.add("");
        premiseTypes.add("A");
        premiseTypes.add("B");
        premiseTypes.add("C");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, premiseTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        businessPremiseType.setAdapter(adapter);
        businessPremiseType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any letter hides the address fields and the empty entry shows them. The toast
                // also appears for selections made in code, such as restoring the saved position.
                String selectedPremiseType = premiseTypes.get(position);
                if (!selectedPremiseType.equals("")) {
                    setRealEstateFieldsVisibility(false);
                } else {
                    setRealEstateFieldsVisibility(true);
                }
                Toast.makeText(parent.getContext(), "Selected: " + selectedPremiseType, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Hides each address input together with its label; GONE also removes them from the layout.
     * Their text is not cleared, so hidden values are still saved and passed into the request.
     */
    public void setRealEstateFieldsVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        cadastralNumber.setVisibility(visibility);
        buildingNumber.setVisibility(visibility);
        buildingSectionNumber.setVisibility(visibility);
        street.setVisibility(visibility);
        houseNumber.setVisibility(visibility);
        houseNumberAdditional.setVisibility(visibility);
        community.setVisibility(visibility);
        city.setVisibility(visibility);
        postalCode.setVisibility(visibility);

        activity.findViewById(R.id.lbl_cadastral_number).setVisibility(visibility);
        activity.findViewById(R.id.lbl_building_number).setVisibility(visibility);
        activity.findViewById(R.id.lbl_section_number).setVisibility(visibility);
        activity.findViewById(R.id.lbl_street).setVisibility(visibility);
        activity.findViewById(R.id.lbl_house_number).setVisibility(visibility);
        activity.findViewById(R.id.lbl_house_number_additional).setVisibility(visibility);
        activity.findViewById(R.id.lbl_community).setVisibility(visibility);
        activity.findViewById(R.id.lbl_city).setVisibility(visibility);
        activity.findViewById(R.id.lbl_postal_code).setVisibility(visibility);
    }

    /**
     * Must be called after setContentView, since every lookup searches the current layout. The tax
     * field is also passed to DavcnaStevilka.watch here.
     */
    public void loadAllReferences() {
        certifikatButton = activity.findViewById(R.id.certifikat_button);
        certifikatGeslo = activity.findViewById(R.id.certifikat_geslo);
        taxNumber = activity.findViewById(R.id.tax_number);
        DavcnaStevilka.watch(taxNumber);
        businessPremiseID = activity.findViewById(R.id.business_premise_id);
        businessPremiseType = activity.findViewById(R.id.business_premise_type);
        cadastralNumber = activity.findViewById(R.id.cadastral_number);
        buildingNumber = activity.findViewById(R.id.building_number);
        buildingSectionNumber = activity.findViewById(R.id.building_section_number);
        street = activity.findViewById(R.id.street);
        houseNumber = activity.findViewById(R.id.house_number);
        houseNumberAdditional = activity.findViewById(R.id.house_number_additional);
        community = activity.findViewById(R.id.community);
        city = activity.findViewById(R.id.city);
        postalCode = activity.findViewById(R.id.postal_code);
        validityDate = activity.findViewById(R.id.validity_date);
        electronicDeviceId = activity.findViewById(R.id.electronic_device_id);
        davcniZavezanec = activity.findViewById(R.id.davcni_zavezanec);
        startingInvoiceNumber = activity.findViewById(R.id.starting_invoice_number);
        startingDobavnicaNumber = activity.findViewById(R.id.starting_dobavnica_number);
    }

    /**
     * Checks run in order: password and tax number not blank, tax number accepted by
     * DavcnaStevilka.isValid, then premise ID and device ID not blank. Only the tax-number failure
     * sets a field error; the others just return false.
     */
    public boolean validateFields() {
        if (certifikatGeslo.getText().toString().trim().isEmpty() ||
                taxNumber.getText().toString().trim().isEmpty()) {
            return false;
        }
        // The validity check gets the untrimmed text, while the blank check above used the trimmed
        // text.
        String taxStr = taxNumber.getText().toString();
        if (!DavcnaStevilka.isValid(taxStr)) {
            taxNumber.setError("Nepravilna davčna številka.");
            return false;
        }
        if (businessPremiseID.getText().toString().trim().isEmpty() ||
                electronicDeviceId.getText().toString().trim().isEmpty()
        ) {
            return false;
        }
        // A lettered premise type ends validation here, so the address fields are not required for
        // it.
        if (!((String) businessPremiseType.getSelectedItem()).equals("")) {
            return true;
        }
        // For a real-estate premise all address fields must be non-blank except
        // houseNumberAdditional, which may stay empty.
        if (cadastralNumber.getText().toString().trim().isEmpty() ||
                buildingNumber.getText().toString().trim().isEmpty() ||
                buildingSectionNumber.getText().toString().trim().isEmpty() ||
                street.getText().toString().trim().isEmpty() ||
                houseNumber.getText().toString().trim().isEmpty() ||
                community.getText().toString().trim().isEmpty() ||
                city.getText().toString().trim().isEmpty() ||
                postalCode.getText().toString().trim().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Only non-null, non-empty strings and non-zero numbers overwrite a field, so blank values in
     * existing keep whatever loadSettingsDataModel put there. The switch is not set here and the
     * device ID is not cleared when empty.
     */
    public void prefill(FursFiscalData existing) {
        if(existing.getBusinessPremiseId() != null && !existing.getBusinessPremiseId().isEmpty()){
            businessPremiseID.setText(existing.getBusinessPremiseId());
        }
        if(existing.getElectronicDeviceId() != null && !existing.getElectronicDeviceId().isEmpty()){
            electronicDeviceId.setText(existing.getElectronicDeviceId());
        }

        if(existing.getTaxnum() != null && !existing.getTaxnum().isEmpty()){
            taxNumber.setText(existing.getTaxnum());
        }

        davcniZavezanec.setChecked(existing.isDavcniZavezanec());
        // Address fields are filled only in the real-estate branch; with a lettered type they keep
        // their current text.
        String premiseType = existing.getPremiseType();
        if (premiseType != null && !premiseType.isEmpty()) {
            // spinner position 0 is the empty (real estate) entry
            switch (premiseType) {
                case "A" -> {
                    businessPremiseType.setSelection(1);
                }
                case "B" -> {
                    businessPremiseType.setSelection(2);
                }
                case "C" -> {
                    businessPremiseType.setSelection(3);
                }
                // An unrecognized type leaves the spinner where it was and fills no address
                // fields.
                default -> {
                }
            }
        } else {
            // Selecting 0 fires the spinner listener, which makes the address fields visible
            // again.
            businessPremiseType.setSelection(0);
            if(existing.getCadastralNumber() != 0){
                cadastralNumber.setText(String.valueOf(existing.getCadastralNumber()));
            }
            if(existing.getBuildingNumber() != 0){
                buildingNumber.setText(String.valueOf(existing.getBuildingNumber()));
            }
            if(existing.getBuildingSectionNumber() != 0){
                buildingSectionNumber.setText(String.valueOf(existing.getBuildingSectionNumber()));
            }
            if(existing.getStreet() != null && !existing.getStreet().isEmpty()){
                street.setText(existing.getStreet());
            }
            if(existing.getHouseNumber() != null && !existing.getHouseNumber().isEmpty()){
                houseNumber.setText(existing.getHouseNumber());
            }
            if(existing.getHouseNumberAdditional() != null && !existing.getHouseNumberAdditional().isEmpty()){
                houseNumberAdditional.setText(existing.getHouseNumberAdditional());
            }
            if(existing.getCommunity() != null && !existing.getCommunity().isEmpty()){
                community.setText(existing.getCommunity());
            }
            if(existing.getCity() != null && !existing.getCity().isEmpty()){
                city.setText(existing.getCity());
            }
            if(existing.getPostalCode() != null && !existing.getPostalCode().isEmpty()){
                postalCode.setText(existing.getPostalCode());
            }
        }
    }

    /**
     * electronicDeviceId and the davcniZavezanec switch are not in this list, so they keep their
     * enabled state.
     */
    public void ableFields(boolean able) {
        certifikatButton.setEnabled(able);
        certifikatGeslo.setEnabled(able);
        taxNumber.setEnabled(able);
        businessPremiseID.setEnabled(able);
        businessPremiseType.setEnabled(able);
        cadastralNumber.setEnabled(able);
        buildingNumber.setEnabled(able);
        buildingSectionNumber.setEnabled(able);
        street.setEnabled(able);
        houseNumber.setEnabled(able);
        houseNumberAdditional.setEnabled(able);
        community.setEnabled(able);
        city.setEnabled(able);
        postalCode.setEnabled(able);
        validityDate.setEnabled(able);
        startingInvoiceNumber.setEnabled(able);
        startingDobavnicaNumber.setEnabled(able);
    }

    /**
     * Missing keys give empty text and spinner position 0. A missing validity date defaults to the
     * current time.
     */
    public void loadSettingsDataModel(SharedPreferences sharedPreferences) {
        certifikatGeslo.setText(sharedPreferences.getString("certifikat_geslo", ""));
        taxNumber.setText(sharedPreferences.getString("tax_number", ""));
        businessPremiseID.setText(sharedPreferences.getString("business_premise_id", ""));
        businessPremiseType.setSelection(sharedPreferences.getInt("business_premise_type_spinner_position", 0));
        cadastralNumber.setText(sharedPreferences.getString("cadastral_number", ""));
        buildingNumber.setText(sharedPreferences.getString("building_number", ""));
        buildingSectionNumber.setText(sharedPreferences.getString("building_section_number", ""));
        street.setText(sharedPreferences.getString("street", ""));
        houseNumber.setText(sharedPreferences.getString("house_number", ""));
        houseNumberAdditional.setText(sharedPreferences.getString("house_number_additional", ""));
        community.setText(sharedPreferences.getString("community", ""));
        city.setText(sharedPreferences.getString("city", ""));
        postalCode.setText(sharedPreferences.getString("postal_code", ""));

        // Calendar splits the stored millis into a local year, month and day. Its months are
        // 0-based like DatePicker's, so month passes through unchanged; for example, MONTH 0 is
        // January in both.
        long validityDateInMillis = sharedPreferences.getLong("validity_date", System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(validityDateInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        validityDate.updateDate(year, month, dayOfMonth);
    }

    /**
     * Calendar.getInstance starts at the current moment and set changes only the date, so the
     * stored millis carry the current time of day. The spinner is saved by position, not letter.
     * The device ID, the switch and the starting numbers are not saved here.
     */
    private void saveSettingsDataModel(SharedPreferences settings) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(validityDate.getYear(), validityDate.getMonth(), validityDate.getDayOfMonth());
        long validityDateInMillis = calendar.getTimeInMillis();
        // apply commits to memory at once and writes to disk in the background, so a read straight
        // after sees the new values.
        settings.edit()
                .putString("certifikat_geslo", certifikatGeslo.getText().toString())
                .putString("tax_number", taxNumber.getText().toString())
                .putString("business_premise_id", businessPremiseID.getText().toString())
                .putInt("business_premise_type_spinner_position", businessPremiseType.getSelectedItemPosition())
                .putString("cadastral_number", cadastralNumber.getText().toString())
                .putString("building_number", buildingNumber.getText().toString())
                .putString("building_section_number", buildingSectionNumber.getText().toString())
                .putString("street", street.getText().toString())
                .putString("house_number", houseNumber.getText().toString())
                .putString("house_number_additional", houseNumberAdditional.getText().toString())
                .putString("community", community.getText().toString())
                .putString("city", city.getText().toString())
                .putString("postal_code", postalCode.getText().toString())
                .putLong("validity_date", validityDateInMillis)
                .apply();
    }

    /**
     * Only these twelve fields are watched. Changes to the spinner, date picker, device ID or
     * starting numbers reach preferences only when one of them changes or the confirm button is
     * pressed.
     */
    private void addTextChangedListenersToAllFields(SharedPreferences sharedPreferences) {
        certifikatGeslo.addTextChangedListener(createTextWatcher(certifikatGeslo, sharedPreferences));
        taxNumber.addTextChangedListener(createTextWatcher(taxNumber, sharedPreferences));
        businessPremiseID.addTextChangedListener(createTextWatcher(businessPremiseID, sharedPreferences));
        cadastralNumber.addTextChangedListener(createTextWatcher(cadastralNumber, sharedPreferences));
        buildingNumber.addTextChangedListener(createTextWatcher(buildingNumber, sharedPreferences));
        buildingSectionNumber.addTextChangedListener(createTextWatcher(buildingSectionNumber, sharedPreferences));
        street.addTextChangedListener(createTextWatcher(street, sharedPreferences));
        houseNumber.addTextChangedListener(createTextWatcher(houseNumber, sharedPreferences));
        houseNumberAdditional.addTextChangedListener(createTextWatcher(houseNumberAdditional, sharedPreferences));
        community.addTextChangedListener(createTextWatcher(community, sharedPreferences));
        city.addTextChangedListener(createTextWatcher(city, sharedPreferences));
        postalCode.addTextChangedListener(createTextWatcher(postalCode, sharedPreferences));
    }

    /**
     * The view argument is not used. Each keystroke in any watched field rewrites the whole form
     * to preferences via saveSettingsDataModel.
     */
    private TextWatcher createTextWatcher(View view, SharedPreferences sharedPreferences) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveSettingsDataModel(sharedPreferences);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * The adapter gets the selected letter, or the empty string for real estate. All address text
     * is passed even when the fields are hidden. The validity date is built as in
     * saveSettingsDataModel, with the chosen day at the current time of day. Exceptions from
     * adapter.go propagate to the caller.
     */
    public SFurs_BusinessPremiseRequest adaptViewToBusinessPremiseRequest() throws Exception {
        BusinessPremiseRequestAdapter adapter = new BusinessPremiseRequestAdapter(businessPremiseType.getSelectedItem().toString());
        Calendar calendar = Calendar.getInstance();
        calendar.set(validityDate.getYear(), validityDate.getMonth(), validityDate.getDayOfMonth());
        long validityDateInMillis = calendar.getTimeInMillis();
        SFurs_BusinessPremiseRequest req = adapter.go(
                taxNumber.getText().toString(),
                businessPremiseID.getText().toString(),
                cadastralNumber.getText().toString(),
                buildingNumber.getText().toString(),
                buildingSectionNumber.getText().toString(),
                street.getText().toString(),
                houseNumber.getText().toString(),
                houseNumberAdditional.getText().toString(),
                community.getText().toString(),
                city.getText().toString(),
                postalCode.getText().toString(),
                validityDateInMillis
        );
        return req;
    }
}
