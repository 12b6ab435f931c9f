/*
 * Builds the "Sistem" group card for a host activity. Backups, the update check and the service
 * mode toggle are always added. The Excel import card depends on both a permission and
 * SifrantLocks, and the support card depends on SupportMail.canSend. The service mode toggle reads
 * ServiceMode each time it is shown. After a change it asks the host, when that host is a
 * CardMenuActivity, to refresh or rebuild its cards.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.support.SupportMail;
import si.valrinia.POS_local.support.SupportRequestDialog;
import si.valrinia.POS_local.update.UpdateFlow;

/**
 * System maintenance: backups, updates, importing articles from a
 * spreadsheet, the service mode switch and contacting support.
 */
public final class SistemCards {

    private SistemCards() {
    }

    /**
     * Cards appear in the order they are added here; the service mode toggle always sits after the
     * optional import card and before the optional support card.
     */
    public static CardItem group(final Activity host) {

        List<CardItem> cards = new ArrayList<>();

        cards.add(CardItem.opens("Varnostno kopiranje", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, VarnostnoKopiranjeActivity.class));
            }
        }));

        cards.add(CardItem.does("Posodobitve aplikacije", new Runnable() {
            @Override
            public void run() {
                UpdateFlow.checkManually(host);
            }
        }).withSubtitle("Trenutna različica 2.0.7-taxphonetest-DEBUG"));

        // The permission alone is not enough: SifrantLocks.current() must also allow adding
        // articles, or the import card is left out.
        boolean offered =
                Permissions.allows(Permission.SIFRANTI) && SifrantLocks.current().canAddArticles();

        if (offered)
            cards.add(CardItem.opens("Uvoz artiklov iz Excela", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, UvozArtiklovActivity.class));
                }
            }).withSubtitle("Doda in posodobi artikle ter kategorije iz datoteke .xlsx"));

        cards.add(serviceMode(host));

        // Asked with the host, so whether the card appears depends on SupportMail.canSend for this
        // activity.
        if (SupportMail.canSend(host))
            cards.add(CardItem.does("Kontaktiraj podporo", new Runnable() {
                @Override
                public void run() {
                    SupportRequestDialog.show(host);
                }
            }).withSubtitle("Opišite težavo in jo pošljite Birokratovi podpori"));

        return CardItem.group("Sistem", cards);
    }

    /**
     * The service mode switch. It demands the service code before it
     * turns on.
     */
    private static CardItem serviceMode(final Activity host) {

        // Both the switch state and the subtitle are read through callbacks, so they follow
        // ServiceMode.isOn() instead of a value captured when the card was built.
        return CardItem
            .toggle("Vklopi servisni način",
                new CardItem.Switched() {
                @Override
                public boolean read() {
                    return ServiceMode.isOn();
                }
            },
                new CardItem.OnSwitched() {
                @Override
                public void switched(boolean on) {

                    // Switching off needs no code. ServiceMode changes at once and the host
                    // rebuilds its cards.
                    if (!on) {
                        ServiceMode.switchOff();
                        settingsChanged(host);
                        return;
                    }

                    // Show the switch as off until the code has been accepted.
                    refresh(host);

                    // Only onSuccess is handled, so ServiceMode is switched on, and the host
                    // rebuilt, only once the code is accepted. Otherwise it stays off.
                    new ServiceModeDialog().askForServiceCode(host,
                        new ServiceModeDialog.Callback() {
                        @Override
                        public void onSuccess() {
                            ServiceMode.switchOn();
                            settingsChanged(host);
                        }
                    });
                }
            })
            .withSubtitle(
                new CardItem.Subtitle() {
                @Override
                public String read() {
                    // The subtitle tells the user both what the mode allows and how it is entered,
                    // depending on the current state.
                    if (ServiceMode.isOn()) {
                        return "Vklopljen do odjave · artikle in partnerje lahko urejate";
                    } else {
                        return "Urejanje artiklov in partnerjev s servisno kodo";
                    }
                }
            });
    }

    /**
     * Both helpers do nothing unless the host is a CardMenuActivity, so group() can be shown from
     * other activities without a cast failing.
     */
    private static void refresh(Activity host) {
        if (host instanceof CardMenuActivity)
            ((CardMenuActivity) host).refresh();
    }

    private static void settingsChanged(Activity host) {
        if (host instanceof CardMenuActivity)
            ((CardMenuActivity) host).rebuild();
    }
}
