package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.form.FormField;
import si.valrinia.POS_local.common.form.Forms;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;

// UREJANJE PARTNERJA
// Obrazec za vnos novega partnerja ali urejanje obstojecega, ki se odpre iz seznama.


public class PartnerFormActivity extends AppCompatActivity{

    //region + INTENT EXTRAS
    // Tako zaprta stran sporoci rezultat tej, ki jo je odprla. Vrne cel PartnerRecord.
    public static final String EXTRA_PARTNER = "EXTRAPARTNERPARTNERFORMACTIVITY";
    // Uredi se obstojeci partner: nagovori se po id, ki ga prejme kot extra.
    // Vrednost 0 pomeni prazen obrazec zanj novega partnerja.
    public static final String EXTRA_PARTNER_ID = "EXTRAPARTNERIDPARTNERFORMACTIVITY";
    //endregion

    //region ~ FIELDS
    private EditText name;
    private EditText street;
    private EditText postCode;
    private EditText city;
    private EditText taxNumber;
    private EditText vatId;
    private SwitchCompat vatLiable;
    private EditText registrationNumber;
    private EditText phone;
    private EditText fax;
    private EditText contact;
    private EditText email;

    private View save;

    // Partner, ki se ureja; null pri novem.
    private PartnerRecord partner;
    // To, kar je bilo v obrazcu, ko se je vanj vstopilo. Tako ve, ali se je zares nekaj
    // spremenilo.
    private String initial;
    //endregion

    //region + LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The keyboard opens at once only for a new partner, where the name field gets focus
        // below.
        super.onCreate(savedInstanceState);


        long id = getIntent().getLongExtra(EXTRA_PARTNER_ID, 0L);
        // Zero never reaches the store; any other id must still exist there.
        partner = (id == 0L) ? null : store().getById(id);
        // Partnerja s podanim id ni vec v shrambi: stran se zapre.
        if (id != 0L && partner == null){
            toast("Partnerja ni več.");
            finish();
            return;
        }
        boolean nov = (partner == null);
        if (nov) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_partner_form);
        ScreenHeader.bind(this, nov ? "Nov partner" : "Uredi partnerja");

        name = findViewById(R.id.partner_name);
        street = findViewById(R.id.partner_street);
        postCode = findViewById(R.id.partner_post_code);
        city = findViewById(R.id.partner_city);
        taxNumber = findViewById(R.id.partner_tax_number);
        vatId = findViewById(R.id.partner_vat_id);
        vatLiable = findViewById(R.id.partner_vat_liable);
        registrationNumber = findViewById(R.id.partner_registration_number);
        phone = findViewById(R.id.partner_phone);
        fax = findViewById(R.id.partner_fax);
        contact = findViewById(R.id.partner_contact);
        email = findViewById(R.id.partner_email);

        save = findViewById(R.id.form_save);

        // Only the name and tax number have a row and a hint that can show an error.
        nameField = new FormField(findViewById(R.id.partner_name_row), findViewById(R.id.partner_name_hint));
        taxNumberField = new FormField(findViewById(R.id.partner_tax_number_row), findViewById(R.id.partner_tax_number_hint));

        if (nov){
            // Nov partner pri sebi ne prinese nobene sifre, zato tudi ni kaj prikazati.
            findViewById(R.id.partner_code_block).setVisibility(View.GONE);

            // With the code block gone, the first section moves up to the top.
            View prvi = (View) findViewById(R.id.partner_first_section);
            ((ViewGroup.MarginLayoutParams) prvi.getLayoutParams()).topMargin = 0;
        }
        else{
            // Sifra je prikazana samo za branje.
            ((TextView) findViewById(R.id.partner_code)).setText(partner.getCode());
            name.setText(partner.getName());
            street.setText(partner.getStreet());
            postCode.setText(partner.getPostCode());
            city.setText(partner.getCity());
            taxNumber.setText(partner.getTaxNumber());
            vatId.setText(partner.getVatId());
            vatLiable.setChecked(partner.isVatLiable());
            registrationNumber.setText(partner.getRegistrationNumber());
            phone.setText(partner.getPhone());
            fax.setText(partner.getFax());
            contact.setText(partner.getContact());
            email.setText(partner.getEmail());
        }

        // Vsaka sprememba osvezi namige in gumb za shranjevanje.
        Runnable refresh = new Runnable(){
            @Override
            public void run(){ PartnerFormActivity.this.refresh(); }
        };        Forms.onChange(refresh, name, street, postCode, city, taxNumber, vatId, registrationNumber, phone, fax, contact, email);
        vatLiable.setOnCheckedChangeListener((b, checked) -> refresh());

        viesButton();

        if (nov) name.requestFocus();

        View.OnClickListener cancel = new View.OnClickListener(){
            @Override public void onClick(View v){ PartnerFormActivity.this.leave(); }
        };        findViewById(R.id.form_cancel).setOnClickListener(cancel);
        findViewById(R.id.screen_header_back).setOnClickListener(cancel);
        save.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v){partnerFormActivityOnSave();}});

        // Stanje ob vstopu, za primerjavo v isDirty().
        initial = snapshot();
        refresh();
    }
    //endregion

    //region + NAVIGATION
    // Tudi sistemski gumb nazaj gre skozi leave().
    @Override public void onBackPressed(){ leave(); }

    // Forms.leave dobi podatek, ali je bil obrazec spremenjen.
    private void leave(){
        Forms.leave(this, isDirty());
    }

    private boolean isDirty(){
        // Until the snapshot is taken, the form never counts as changed.
        return initial != null && !initial.equals(snapshot());
    }
    //endregion

    //region ~ LOCAL LOGIC
    private static final int TAX_NUMBER_LENGTH = 8;
    private static final String VIES_LABEL = "VIES";

    /**
     * Every text, in a fixed order, is followed by a newline, and the switch state comes last. A
     * new form with only the name "A" gives "A" and ten empty lines, then "false". Any field added
     * to the form must also be added here, or its changes won't enable Save.
     */
    private String snapshot(){
        StringBuilder b = new StringBuilder();
        for (EditText f : new EditText[]{ name, street, postCode, city, taxNumber, vatId, registrationNumber, phone, fax, contact, email })
            b.append(Forms.text(f)).append('\n');
        return b.append(vatLiable.isChecked()).toString();
    }

    private void refresh(){
        // Typing clears the name error, but only collect() sets it.
        if (!Forms.text(name).isEmpty()) nameField.clear();
        taxNumberHint();

        // Save is enabled only while the form differs from its state on entry.
        Forms.enableSave(save, isDirty());
    }
    //endregion

    //region ~ POPUPS
    private FormField nameField;
    private FormField taxNumberField;
    private void taxNumberHint(){
        // Napaka se pokaze sele, ko je vpisanih vsaj 8 stevk.
        String value = Forms.text(taxNumber);
        // Only digits are counted, so "SI 1234 5678" has 8 and is checked. Shorter input hides any
        // earlier error.
        if (value.replaceAll("[^0-9]", "").length() < TAX_NUMBER_LENGTH) { taxNumberField.clear(); return; }
        if (DavcnaStevilka.isValid(value)) taxNumberField.clear();
        else taxNumberField.error("Nepravilna davčna številka.");
    }
    //endregion

    //region + CALLS
    // Vrne urejenega partnerja kot rezultat in zapre stran.
    private void partnerFormActivityOnSave(){
        PartnerRecord result = collect();
        // The invalid fields are already marked and focused, so the page stays open.
        if (result == null) return;

        Intent data = new Intent();
        // PartnerRecord travels as an Intent extra, so it must stay Parcelable or Serializable.
        data.putExtra(EXTRA_PARTNER, result);
        setResult(RESULT_OK, data);
        finish();
    }
    //endregion

    //region COLLECT
    // Zbere vnos v nov PartnerRecord; pri urejanju ohrani podatke, ki jih obrazec ne
    // kaze. Ob napacnem vnosu vrne null.
    private PartnerRecord collect(){
        // Oznacijo se vsa napacna polja, fokus dobi prvo med njimi.
        View firstInvalid = null;

        String nameText = Forms.text(name);
        if (nameText.isEmpty()){ nameField.error("Partner mora imeti naziv."); firstInvalid = name; }

        String taxNumberText = Forms.text(taxNumber);
        // An empty tax number is accepted. Only a filled-in one is checked.
        if (!DavcnaStevilka.isValidOrEmpty(taxNumberText)){
            taxNumberField.error("Nepravilna davčna številka.");
            if (firstInvalid == null) firstInvalid = taxNumber;
        }

        if (firstInvalid != null){ firstInvalid.requestFocus(); return null; }

        PartnerRecord result = new PartnerRecord();
        // These values are not on the form. Copying them keeps an edit from wiping the id, code,
        // origin, overridden fields, order or e-SLOG data. A new partner leaves them as
        // PartnerRecord sets them.
        if (partner != null){
            result.setId(partner.getId());
            result.setCode(partner.getCode());
            result.setOrigin(partner.getOrigin());
            result.setOverriddenFields(partner.getOverriddenFields());
            result.setOrd(partner.getOrd());
            result.setEslogExchange(partner.getEslogExchange());
            result.setEslogBarcodes(partner.getEslogBarcodes());
        }

        result.setName(nameText);
        result.setStreet(Forms.text(street));
        result.setPostCode(Forms.text(postCode));
        result.setCity(Forms.text(city));
        result.setTaxNumber(taxNumberText);
        result.setVatId(Forms.text(vatId));
        result.setVatLiable(vatLiable.isChecked());
        result.setRegistrationNumber(Forms.text(registrationNumber));
        result.setPhone(Forms.text(phone));
        result.setFax(Forms.text(fax));
        result.setContact(Forms.text(contact));
        result.setEmail(Forms.text(email));

        return result;
    }

    private PartnerStore store(){
        return PartnerStore.Factory.getStore(this);
    }
    // Opomba o izvoru partnerja; prazna, ce ni kaj povedati.
    public static String noteFor(PartnerRecord partner){
        if (partner == null) return "";

        // A local partner gets the local note even when it is also marked overridden.
        if (partner.isLocal()) return "Partner s te blagajne. Uvoz ga ne spreminja.";
        if (partner.isOverridden()) return "Spremenjeno na tej blagajni. Uvoz ne bo povozil spremenjenih polj.";
        return "";
    }
    //endregion

    //region VIES START
    private void viesButton(){
        Button lookup = findViewById(R.id.partner_vies);

        lookup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only emptiness is checked here. ViesLookup rejects anything without exactly 8
                // digits.
                if (Forms.text(taxNumber).isEmpty()){
                    taxNumberField.error("Najprej vpiši davčno številko.");
                    taxNumber.requestFocus();
                    return;
                }

                // The button stays disabled until done() runs on either answer, so only one lookup
                // can run at a time.
                lookup.setEnabled(false);
                lookup.setText("Iščem…");

                ViesLookup.lookup(Forms.text(taxNumber), new ViesLookup.OnAnswer(){
                    @Override
                    public void found(ViesLookup.Company company){
                        done();
                        // The name is always replaced. Address parts are replaced only when VIES
                        // sent them, so typed values are kept otherwise.
                        name.setText(company.name);
                        if (!company.street.isEmpty()) street.setText(company.street);
                        if (!company.postCode.isEmpty()) postCode.setText(company.postCode);
                        if (!company.city.isEmpty()) city.setText(company.city);

                        // Najden v VIES pomeni zavezanec za DDV.
                        vatLiable.setChecked(true);

                        // ID za DDV se dopolni le, ce se ni vpisan.
                        if(Forms.text(vatId).isEmpty()){
                            // For example, "1234 5678" gives "SI12345678".
                            vatId.setText("SI" + Forms.text(taxNumber).replaceAll("[^0-9]", ""));
                        }
                    }
                    @Override
                    public void failed(String message){
                        done();
                        toast(message);
                    }

                    private void done(){
                        lookup.setEnabled(true);
                        lookup.setText(VIES_LABEL);
                    }
                });
            }
        });
    }

    private void toast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    //endregion
}
