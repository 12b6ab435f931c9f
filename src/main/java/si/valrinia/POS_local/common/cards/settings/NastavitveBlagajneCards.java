/*
 * Builds the "Nastavitve blagajne" group: document preview, printed-summary and printer settings,
 * fiscal registration and premise closure, update check, backup and Excel article import. The
 * fiscal cards read the stored FURS data each time their subtitle or colour is asked for, so they
 * show whether a premise is unregistered, registered or closed. Opening fiscalization asks for
 * confirmation when data is already stored and then marks the new screen as a re-registration. The
 * import card appears only when the user has the SIFRANTI permission and the current locks allow
 * adding articles.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosureFlow;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.update.UpdateFlow;

public final class NastavitveBlagajneCards {

    private static final String TAXPHONE = "taxphone";

    private NastavitveBlagajneCards() {
    }

    /**
     * Cards are added in display order; the fiscalization and closure cards are added only when
     * the flavour string contains "taxphone".
     */
    public static CardItem group(Activity host) {
        List<CardItem> cards = new ArrayList<>();
        cards.add(CardItem.does("Izgled dokumenta", new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(host, ADocumentRenderer.class);
                // An empty list is passed as the content, so the renderer opens with nothing to
                // print.
                intent.putExtra("contentToPrint", new ArrayList<String>());
                host.startActivity(intent);
            }
        }));
        // This toggle defaults to on, unlike the toggles in FunkcijeCards, which all default to
        // off.
        cards.add(StoredChoice.toggle("Prikaži artikle na obračunu",
                "obracun_show_artikli", "false", "true", true)
                .withSubtitle("Izklopljeno natisne samo davke in seštevke"));
        cards.add(CardItem.opens("Tiskalniki", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, TiskalnikiNastavitveActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return PrinterChooser.describeSelected();
            }
        }));
        // "taxphoneTest" is the build flavour of this build
        if ("taxphoneTest".contains(TAXPHONE)) {
            cards.add(CardItem.does("Fiskalizacija", new Runnable() {
                @Override
                public void run() {
                    openFiscalization(host);
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override
                public String read() {
                    return describeRegistration();
                }
            }).withSubtitleColour(new CardItem.SubtitleColour() {
                @Override
                public int read() {
                    // The colour resource is given only for a registered premise that is still
                    // open; 0 is returned instead when nothing is stored or the premise is closed.
                    return isRegisteredAndOpen() ? R.color.tina_green : 0;
                }
            }));
        }
        if ("taxphoneTest".contains(TAXPHONE)) {
            cards.add(CardItem.does("Zapiranje delovnega mesta", new Runnable() {
                @Override
                public void run() {
                    PremiseClosureFlow.start(host);
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override
                public String read() {
                    return describeClosure();
                }
            }));
        }
        cards.add(CardItem.does("Posodobitve aplikacije", new Runnable() {
            @Override
            public void run() {
                UpdateFlow.checkManually(host);
            }
        }).withSubtitle("Trenutna različica 2.0.2-taxphonetest-DEBUG"));
        cards.add(CardItem.opens("Varnostno kopiranje", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, VarnostnoKopiranjeActivity.class));
            }
        }));
        // Both checks must pass: the SIFRANTI permission and the current lock state's
        // canAddArticles.
        if (Permissions.allows(Permission.SIFRANTI) && SifrantLocks.current().canAddArticles()) {
            cards.add(CardItem.opens("Uvoz artiklov iz Excela", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, UvozArtiklovActivity.class));
                }
            }).withSubtitle("Doda in posodobi artikle ter kategorije iz datoteke .xlsx"));
        }
        return CardItem.group("Nastavitve blagajne", cards);
    }

    /**
     * Checks run in order: no stored data, then closed premise (ID and closing date), then
     * registered with a zero timestamp, which gets no date. Otherwise getRegisteredAt is taken as
     * epoch milliseconds and formatted in the device's time zone, e.g. a value for 14:30 on 5
     * March 2024 gives "Registrirano na FURS · 05.03.2024 14:30".
     */
    private static String describeRegistration() {
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        if (furs == null) {
            return "Poslovni prostor ni registriran";
        }
        if (furs.isClosed()) {
            return "Poslovni prostor " + furs.getBusinessPremiseId() + " zaprt · " + PremiseClosure.closedOn(furs);
        }
        if (furs.getRegisteredAt() == 0) {
            return "Registrirano na FURS";
        }
        return "Registrirano na FURS · " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(furs.getRegisteredAt()));
    }

    /**
     * True only when FURS data is stored and the premise is not closed; drives the subtitle colour
     * of the fiscalization card.
     */
    private static boolean isRegisteredAndOpen() {
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        return furs != null && !furs.isClosed();
    }

    /**
     * Same null/closed split as describeRegistration, but worded for the closure card: it names
     * the premise that closing would affect.
     */
    private static String describeClosure() {
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        if (furs == null) {
            return "Ni registriranega poslovnega prostora";
        }
        if (furs.isClosed()) {
            return "Zaprto " + PremiseClosure.closedOn(furs);
        }
        return "Trajno zapre poslovni prostor " + furs.getBusinessPremiseId() + " pri FURS";
    }

    /**
     * Uses GPersistentFursData.Is() to decide; without stored registration the fiscalization
     * screen opens directly with no extra.
     */
    private static void openFiscalization(final Activity host) {
        boolean alreadyFiscalized = GPersistentFursData.Is();
        if (!alreadyFiscalized) {
            Intent intent = new Intent(host, FiscalizationActivity.class);
            host.startActivity(intent);
            return;
        }

        // When a registration already exists, the user must confirm; "Nazaj" only dismisses,
        // "Nadaljuj" opens the same screen with REFISCALIZE set to true.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("FISKALIZACIJA")
                .setMessage("Prostor za fiskalizacijo je že registriran!\n\nAli želite spremeniti podatke in ponovno registrirati?")
                .setNegativeButton("Nazaj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(host, FiscalizationActivity.class);
                        intent.putExtra("REFISCALIZE", true);
                        host.startActivity(intent);
                    }
                })
                .create();
        DialogStyle.show(dialog);
    }
}
