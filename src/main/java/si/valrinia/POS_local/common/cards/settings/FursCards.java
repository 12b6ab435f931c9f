/*
 * Assembles the FURS settings group for the main settings screen. In the taxphone flavour it adds
 * a fiscalization row, a test-issuing toggle when TestIssuing allows it, and a premise-closure
 * row. The subtitles and the green colour are callbacks that each call
 * GPersistentFursData.GetOrNull() again, so they follow the stored registration every time the
 * card redraws. openFiscalization first checks DeactivatedTill. It then either opens registration
 * directly or asks before re-registering an existing premise.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosureFlow;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

/**
 * The FURS group: fiscalization, the test issuing switch and closing the business premise.
 */
public final class FursCards {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private FursCards() {}

    /**
     * Returns an empty group outside the taxphone flavour; the caller adds unconditionally and
     * leaves out empty groups.
     */
    public static CardItem group(final Activity host) {
        List<CardItem> cards = new ArrayList<>();

        if (!si.valrinia.POS_local.common.Product.isTaxphone()) return CardItem.group("FURS", cards);

        cards.add(CardItem.does("Fiskalizacija", new Runnable() {
            @Override public void run() {
                openFiscalization(host);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                return describeRegistration();
            }
        }).withSubtitleColour(new CardItem.SubtitleColour() {
            @Override public int read() {
                // Returns 0 instead of a colour resource unless a premise is registered and not
                // closed.
                return isRegisteredAndOpen() ? R.color.tina_green : 0;
            }
        }));

        if (TestIssuing.isAllowed()) {
            // The two stored values under PREF_FURS_TEST_ISSUING are "NE" and "DA".
            cards.add(StoredChoice.toggle("Testno izdajanje računov (TEST-TEST)",
                    "PREF_FURS_TEST_ISSUING", "NE", "DA", false));
        }

        cards.add(CardItem.does("Zapiranje delovnega mesta", new Runnable() {
            @Override public void run() {
                PremiseClosureFlow.start(host);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                return describeClosure();
            }
        }));

        return CardItem.group("FURS", cards);
    }

    /// Subtitle for the fiscalization row: not registered, closed, or registered and when
    private static String describeRegistration() {
        si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData f =
                si.valrinia.POS_local.data.persistent.GPersistentFursData.GetOrNull();
        // Cases are checked in order: no data, then closed, then registered. A closed premise
        // shows its id and closing time rather than the registration time.
        if (f == null) return "Poslovni prostor ni registriran";
        if (f.isClosed())
            return "Poslovni prostor " + f.getBusinessPremiseId() + " zaprt · "
                    + si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure.closedOn(f);
        // A registration time of 0 is treated as unknown, so only the plain label shows. Otherwise
        // the time is formatted as dd.MM.yyyy HH:mm in the device locale.
        if (f.getRegisteredAt() == 0L) return "Registrirano na FURS";
        return "Registrirano na FURS · "
                + new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                .format(new java.util.Date(f.getRegisteredAt()));
    }

    /// Registered and not closed; the subtitle is then coloured green
    private static boolean isRegisteredAndOpen() {
        si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData f =
                si.valrinia.POS_local.data.persistent.GPersistentFursData.GetOrNull();
        // Open means data exists and isClosed is false. The registration time plays no part here.
        return f != null && !f.isClosed();
    }

    /// Subtitle for the closure row
    private static String describeClosure() {
        si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData f =
                si.valrinia.POS_local.data.persistent.GPersistentFursData.GetOrNull();
        if (f == null) return "Ni registriranega poslovnega prostora";
        if (f.isClosed())
            return "Zaprto " + si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure.closedOn(f);
        return "Trajno zapre poslovni prostor " + f.getBusinessPremiseId() + " pri FURS";
    }

    /**
     * Opens fiscalization, asking first when a premise is already registered.
     */
    private static void openFiscalization(final Activity host) {
        // Returns without opening anything whenever DeactivatedTill.blocks returns true.
        if (DeactivatedTill.blocks(host)) return;

        // With no stored FURS data, the fiscalization screen starts without any extra.
        if (!si.valrinia.POS_local.data.persistent.GPersistentFursData.Is()) {
            // Nothing registered yet.
            host.startActivity(new Intent(host, FiscalizationActivity.class));
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("FISKALIZACIJA")
                .setMessage("Prostor za fiskalizacijo je že registriran!\n\nAli želite spremeniti podatke in ponovno registrirati?")
                .setNegativeButton("Nazaj", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { d.dismiss(); }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        Intent i = new Intent(host, FiscalizationActivity.class);
                        // This launch differs from the first registration only by this REFISCALIZE
                        // extra.
                        i.putExtra("REFISCALIZE", true);
                        host.startActivity(i);
                    }
                })
                .create());
    }
}
