/*
 * Builds the "Šifranti" group card for a host activity, gathering its cards into a list that is
 * then wrapped by CardItem.group. Articles, categories and partners share one permission check,
 * operators have their own, and payment methods depend only on the product flavour. Each card's
 * action starts an activity from the host, and the articles and partners cards also pass a boolean
 * extra. The permission and flavour checks run once per call to group(), so a changed permission
 * shows only in a group built afterwards.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.orders_full.orders_activity.UrediKategorijeActivity;
import si.valrinia.POS_local.sifranti.operaterji.OperaterjiActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;

/**
 * Masterdata under Nastavitve: articles, categories, buyers,
 * operators and payment methods. Each part is shown only with the
 * matching permission, and payment methods appear only in the
 * taxphone flavour.
 */
public final class SifrantiCards {

    private SifrantiCards() {
    }

    /**
     * The cards keep the order in which they are added; if no check passes, the group is still
     * returned, with an empty list.
     */
    public static CardItem group(final Activity host) {

        final List<CardItem> cards = new ArrayList<>();

        if (Permissions.allows(Permission.SIFRANTI)) {
            cards.add(CardItem.opens("Artikli", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(host, ArticleActivity.class);
                    // The extra key is looked up by ArticleActivity, not here, so both sides must
                    // use the same string.
                    intent.putExtra("EXTRAMANAGEARTICLESACTIVITY", true);
                    host.startActivity(intent);
                }
            }));
            cards.add(CardItem.opens("Kategorije", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, UrediKategorijeActivity.class));
                }
            }));
            cards.add(CardItem.opens("Partnerji", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(host, BuyersActivity.class);
                    intent.putExtra("EXTRAMANAGEBUYERSACTIVITY", true);
                    host.startActivity(intent);
                }
            }));
        }

        // Checked apart from SIFRANTI, so a user may see operators without the three cards above,
        // or the other way round.
        if (Permissions.allows(Permission.OPERATERJI))
            cards.add(CardItem.opens("Operaterji", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, OperaterjiActivity.class));
                }
            }));

        // A flavour check, not a permission, so it adds the card for every user of the taxphone
        // flavour.
        if (si.valrinia.POS_local.common.Product.isTaxphone()) {
            cards.add(CardItem.opens("Načini plačil", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, NaciniPlacilaActivity.class));
                }
            }));
        }

        return CardItem.group("Šifranti", cards);
    }
}
