package si.valrinia.POS_local.printing;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_formatting_serialization.VatExemptionClause;

class ADocumentRenderer_View {
    ADocumentRenderer activity;

    View rowGlava;
    View rowZakljucek;
    View rowKlavzula;

    SwitchCompat switchKlavzula;
    boolean binding;
    boolean isRacun= false;
    Button btnPrint, btnNastavitve;

    TextView tvDocument;

    /** Field names of the header and footer dialogs.
     * */
    final static List<String> HEADER_FIELDS= Arrays.asList("Ime podjetja", "Naslov", "Poštna številka", "Mesto", ADocumentRenderer.HEADER_FIELD_DODATNO);
    /**
     * These names must match the keys DocumentComposer reads for the footer, "Vrstica 1" to
     * "Vrstica 7". footerLines counts only these keys.
     */
    final static List<String> FOOTER_FIELDS = Arrays.asList("Vrstica 1", "Vrstica 2", "Vrstica 3", "Vrstica 4", "Vrstica 5", "Vrstica 6", "Vrstica 7");

    public ADocumentRenderer_View(ADocumentRenderer a){
        activity = a;
    }

    void create(){
        activity.setContentView(R.layout.activity_a_document_renderer);
        tvDocument = activity.findViewById(R.id.tvDocument);
        setViews();
    }

    void setViews(){
        activity.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        btnPrint = activity.findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onPrintBtnClick();
            }
        });
        // Header and footer rows each open the dialog that edits their fields.
        rowGlava= activity.findViewById(R.id.rowGlava);
        title(rowGlava, "Glava računa");
        rowGlava.findViewById(R.id.iv_card_chevron).setVisibility(View.VISIBLE);
        rowGlava.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onModifyFields(ADocumentRenderer.PERSIST_INVOICE_HEADER, "Glava računa",
                        "Na vrhu vsakega dokumenta, na sredini. Nova vrstica v polju se natisne kot nova vrstica.",
                        HEADER_FIELDS);
            }
        });

        rowZakljucek= activity.findViewById(R.id.rowZakljucek);
        title(rowZakljucek, "Zaključek računa");
        rowZakljucek.findViewById(R.id.iv_card_chevron).setVisibility(View.VISIBLE);
        rowZakljucek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onModifyFields(ADocumentRenderer.PERSIST_INVOICE_FOOTER, "Zaključek računa",
                        "Na dnu vsakega dokumenta, na sredini. Prazne vrstice se ne natisnejo.",
                        FOOTER_FIELDS);
            }
        });

        // The exemption clause switch. Shown only by bindRows, when fiscal and setting up.
        rowKlavzula= activity.findViewById(R.id.rowKlavzula);
        title(rowKlavzula, "Klavzula 94. člen ZDDV-1");
        switchKlavzula= rowKlavzula.findViewById(R.id.switch_card_toggle);
        switchKlavzula.setVisibility(View.VISIBLE);

        // The whole row toggles, not only the switch's own pixels.
        rowKlavzula.setOnClickListener((v) -> {
            // While the clause is not allowed, the switch is disabled, so tapping the row does
            // nothing.
            if (switchKlavzula.isEnabled()) {
                switchKlavzula.toggle();
            }
        });
        switchKlavzula.setOnCheckedChangeListener((button, isOn) -> {
            // bindRows sets this too; without the guard it would write straight
            // back and pin the value to whatever ran last.
            if (binding) {
                return;
            }
            VatExemptionClause.setSwitchedOn(isOn);
            activity.refresh();
        });
    }

    /**
     * Shows what the head and the footer actually contain, instead of opening
     * a dialog to find out. An empty head is called out, because without it
     * nothing is printed.
     */
    void bindRows() {
        // Only the company name is checked here, because it heads every printed document.
        String companyName = value(PersistentMap.Get(ADocumentRenderer.PERSIST_INVOICE_HEADER),
                "Ime podjetja");
        subtitle(rowGlava, companyName.isEmpty()
                ? "Ni izpolnjena – brez nje se ne natisne nič"
                : companyName);

        subtitle(rowZakljucek, footerLines(PersistentMap.Get(ADocumentRenderer.PERSIST_INVOICE_FOOTER)));

        // The clause row is shown only for a fiscal product while setting up.
        boolean showKlavzula = Product.fiscalizes() && activity.isSettingUp();

        rowKlavzula.setVisibility(showKlavzula ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.dividerKlavzula).setVisibility(showKlavzula ? View.VISIBLE : View.GONE);
        if (!showKlavzula) {
            return; // every view below belongs to the row — nothing to decorate
        }

        boolean allowed = VatExemptionClause.isAllowed();
        // Checking it must not write the preference back to itself.
        binding = true;
        // The switch shows on only when the clause is allowed. A stored "on" while not allowed
        // appears off, and the guard keeps the stored value untouched.
        switchKlavzula.setChecked(allowed && VatExemptionClause.isSwitchedOn());
        // Reset straight away, so the user's own taps are written again.
        binding = false;

        // A switch that cannot be turned on is dimmed and says why in its subtitle.
        switchKlavzula.setEnabled(allowed);
        rowKlavzula.findViewById(R.id.tv_card_title).setAlpha(allowed ? 1f : 0.45f);
        subtitle(rowKlavzula, allowed
                ? "Pod zneskom za plačilo: »DDV ni obračunan na podlagi 1. odstavka 94. člena ZDDV-1.«"
                : klavzulaRefusal());
    }

    /**
     * Why the switch cannot be turned on: the business premises are either not
     * registered yet, or registered as a VAT payer.
     */
    private static String klavzulaRefusal() {
        // No stored FURS data is taken to mean the premises are not registered yet.
        if (GPersistentFursData.GetOrNull() == null) {
            return "Samo za nezavezance za DDV. Poslovni prostor še ni registriran.";
        }
        return "Samo za nezavezance za DDV. Poslovni prostor je registriran kot zavezanec.";
    }

    /** Describes how many footer lines are filled in. */
    private static String footerLines(Map<String, String> footer) {
        int used = 0;
        for (String field : FOOTER_FIELDS) {
            if (!value(footer, field).isEmpty()) {
                used++;
            }
        }
        // The wording changes with the count. 1 and 2 have their own forms, 3 and 4 share one, and
        // 5 to 7 share another; for example, 5 gives "5 vrstic".
        switch (used) {
            case 0:
                return "Prazen";
            case 1:
                return "1 vrstica";
            case 2:
                return "2 vrstici";
            case 3:
            case 4:
                return used + " vrstice";
            default:
                return used + " vrstic";
        }
    }

    /** The field's value on one line and trimmed, or "" when missing. */
    private static String value(Map<String, String> map, String field) {
        if (map != null && map.get(field) != null) {
            // Newlines become spaces so the subtitle stays on one line. For example, "A\nB "
            // becomes "A B".
            return map.get(field).replace('\n', ' ').trim();
        }
        return "";
    }

    private static void title(View row, String text) {
        ((TextView) row.findViewById(R.id.tv_card_title)).setText(text);
    }

    private static void subtitle(View row, String text) {
        TextView tv = row.findViewById(R.id.tv_card_subtitle);
        tv.setText(text);
        // An empty text hides the subtitle. The footer row always gets text, since an empty footer
        // reads "Prazen".
        tv.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Decorated by {@link DocumentPreviewText} before it is shown. */
    void setLinesToView(ArrayList<String> createdDocument) {
        tvDocument.setText(DocumentPreviewText.of(createdDocument));
        tvDocument.invalidate();
    }
}
