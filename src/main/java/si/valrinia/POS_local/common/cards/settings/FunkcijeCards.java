/*
 * Builds the "Funkcije aplikacije" settings group as a list of cards: stored toggles, screens to
 * open, the service-mode switch and a support contact entry. Some cards are added only when the
 * flavour string matches a constant, and the support card is added only when SupportMail.canSend
 * allows it. Cards that redraw or rebuild themselves do so through the host activity when it is a
 * CardMenuActivity; for any other host those calls do nothing.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.support.SupportMail;
import si.valrinia.POS_local.support.SupportRequestDialog;

public final class FunkcijeCards {

    private static final String BIROBOX = "birobox";
    private static final String TAXPHONE = "taxphone";
    private static final String DA = "DA";
    private static final String NE = "NE";

    private FunkcijeCards() {
    }

    /**
     * Collects the cards in display order and wraps them in one group; the host is captured by
     * each card's action to start activities or show dialogs.
     */
    public static CardItem group(Activity host) {
        List<CardItem> cards = new ArrayList<>();
        if (isBirobox()) {
            // Unlike the signature toggle below, which uses "false"/"true", this toggle and the
            // ločitev toggle pass NE/DA as their string pair.
            cards.add(StoredChoice.toggle("Avtomatsko izvažanje", "autoexport",
                    NE, DA, false));
        }
        // "taxphoneTest" is the build flavour of this build
        if ("taxphoneTest".contains(TAXPHONE)) {
            cards.add(CardItem.opens("Nastavitve EllyPOS", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, EllyposNastavitveActivity.class));
                }
            }));
        }
        cards.add(CardItem.opens("Vklopi čitalec", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, NastavitveSkeniranjaActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return NastavitveSkeniranjaActivity.cameraIsOn() ? "Skener vklopljen · nastavitve skenerja" : "Skener izklopljen";
            }
        }));
        cards.add(StoredChoice.toggle("Vklopi podpis na dobavnici",
                "NACINPLACILAVKLOPIPODPIS", "false", "true", false));
        if (isBirobox()) {
            cards.add(StoredChoice.toggle("Prikaži gumb ločitev", "showLocitev",
                    NE, DA, false));
        }
        cards.add(serviceMode(host));
        // The support card is left out entirely when SupportMail.canSend says mail cannot be sent
        // from this host.
        if (SupportMail.canSend(host)) {
            cards.add(CardItem.does("Kontaktiraj podporo", new Runnable() {
                @Override
                public void run() {
                    SupportRequestDialog.show(host);
                }
            }).withSubtitle("Opišite težavo in jo pošljite Primerovi podpori"));
        }
        return CardItem.group("Funkcije aplikacije", cards);
    }

    /**
     * Turning the switch off takes effect at once. Turning it on needs a valid service code first,
     * so ServiceMode changes only in the dialog's onSuccess.
     */
    private static CardItem serviceMode(final Activity host) {
        return CardItem.toggle("Vklopi servisni način", new CardItem.Switched() {
            @Override
            public boolean read() {
                return ServiceMode.isOn();
            }
        }, new CardItem.OnSwitched() {
            @Override
            public void switched(boolean on) {
                // Switching off needs no code: the mode is cleared and the menu rebuilt so cards
                // that depend on service mode are regenerated.
                if (!on) {
                    ServiceMode.switchOff();
                    settingsChanged(host);
                    return;
                }
                // Refresh runs while ServiceMode is still off, so a read of the switch at this
                // point reports off; only onSuccess turns the mode on, and no other outcome of the
                // dialog changes it.
                refresh(host);
                new ServiceModeDialog().askForServiceCode(host, new ServiceModeDialog.Callback() {
                    @Override
                    public void onSuccess() {
                        ServiceMode.switchOn();
                        settingsChanged(host);
                    }
                });
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return ServiceMode.isOn()
                        ? "Vklopljen do odjave · artikle in partnerje lahko urejate"
                        : "Urejanje artiklov in partnerjev s servisno kodo";
            }
        });
    }

    /**
     * Redraws the existing cards in place; does nothing when the host is not a CardMenuActivity.
     */
    private static void refresh(Activity host) {
        if (host instanceof CardMenuActivity) {
            ((CardMenuActivity) host).refresh();
        }
    }

    /**
     * Rebuilds the whole menu rather than refreshing it, used after the service mode changes; a
     * no-op for other hosts.
     */
    private static void settingsChanged(Activity host) {
        if (host instanceof CardMenuActivity) {
            ((CardMenuActivity) host).rebuild();
        }
    }

    /**
     * Compares the flavour string with the birobox constant; the two birobox-only toggles in group
     * depend on this result.
     */
    private static boolean isBirobox() {
        return "taxphoneTest".equals(BIROBOX);
    }
}
