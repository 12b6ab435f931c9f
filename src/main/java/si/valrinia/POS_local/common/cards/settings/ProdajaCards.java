/*
 * Builds the Prodaja settings group. It adds a Ceniki card only when the licence allows the
 * price-list module, and a Komentarji card always. It adds a table-sync toggle only when
 * ValriniaSyncSettings reports that sync is available on this till. The cards open their
 * activities through the host activity.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.orders_full.orders_activity.SeznamKomentarjevActivity;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncSettings;

/**
 * Sales under Nastavitve: price lists (with their licence), the preset comments and the table
 * sync with Valrinia (where the licence allows it).
 */
public final class ProdajaCards {

    private ProdajaCards() {
    }

    public static CardItem group(final Activity host) {
        final List<CardItem> cards = new ArrayList<>();

        if (Licence.allows(LicensedModule.CENIKI))
            cards.add(CardItem.opens("Ceniki",
                    () -> host.startActivity(new Intent(host, CenikiActivity.class))));

        cards.add(CardItem.opens("Komentarji",
                () -> host.startActivity(new Intent(host, SeznamKomentarjevActivity.class)))
                .withSubtitle("Pripravljeni komentarji za postavke"));

        // The toggle reads its current state from isSwitchedOn and writes changes through
        // setEnabled.
        if (ValriniaSyncSettings.availableHere())
            cards.add(CardItem.toggle("Sinhronizacija miz z Valrinio",
                    ValriniaSyncSettings::isSwitchedOn, ValriniaSyncSettings::setEnabled));

        return CardItem.group("Prodaja", cards);
    }
}
