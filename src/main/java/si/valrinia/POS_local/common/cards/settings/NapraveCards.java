/*
 * Builds the devices settings group. A printers row and a scanner row each open their settings
 * screen and compute their subtitle on every read. An EllyPOS row is added only under the flavour
 * and licence check. The group always holds at least the two rows, so the settings screen keeps
 * it.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.printing.printer.PrinterChooser;

/**
 * The hardware group: printers, the scanner, and EllyPOS where it is licensed.
 */
public final class NapraveCards {

    /**
     * Holds the static factory only and is never instantiated.
     */
    private NapraveCards() {}

    public static CardItem group(final Activity host) {
        java.util.List<CardItem> cards = new java.util.ArrayList<>();

        cards.add(CardItem.opens("Tiskalniki", new Runnable() {
            @Override public void run() {
                host.startActivity(new Intent(host, TiskalnikiNastavitveActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                return PrinterChooser.describeSelected();
            }
        }));

        cards.add(CardItem.opens("Vklopi čitalec", new Runnable() {
            @Override public void run() {
                host.startActivity(new Intent(host, NastavitveSkeniranjaActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                // Reuses the scanning screen's cameraIsOn, so both screens interpret the stored
                // camera value the same way.
                return NastavitveSkeniranjaActivity.cameraIsOn()
                        ? "Skener vklopljen · nastavitve skenerja"
                        : "Skener izklopljen";
            }
        }));

        // Only in the taxphone flavour and with the EllyPOS licence.
        if (si.valrinia.POS_local.common.Product.isTaxphone() && Licence.allows(LicensedModule.ELLYPOS))
            cards.add(CardItem.opens("EllyPOS terminal", new Runnable() {
                @Override public void run() {
                    host.startActivity(new Intent(host,
                            si.valrinia.POS_local.common.cards.settings.EllyposNastavitveActivity.class));
                }
            }));

        return CardItem.group("Naprave", cards);
    }
}
