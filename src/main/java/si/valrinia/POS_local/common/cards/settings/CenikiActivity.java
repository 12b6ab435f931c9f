/*
 * Shows every price list from PriceLists.all() as a card that opens CenikActivity for its id, and
 * the header's add button creates new lists. The subtitle and the off flag look the list up by id
 * each time they are read, so they show the current stored state. onResume rebuilds the whole
 * list, so lists added, renamed or deleted on the detail screen appear on return.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;

public class CenikiActivity extends CardMenuActivity {

    @Override protected String screenTitle() {
        return "Ceniki";
    }

    @Override protected List<CardItem> cards() {
        List<CardItem> result = new ArrayList<>();
        for (final PriceList list : PriceLists.all()) {
            final String id = list.id;
            result.add(CardItem.opens(list.name, new Runnable() {
                        @Override public void run() { open(id); } })
                    .withSubtitle(new CardItem.Subtitle() {
                        @Override public String read() {
                            PriceList current = PriceLists.find(id);
                            return current == null ? "" : PriceListText.summary(current); } })
                    .withSubtitleFlag(new CardItem.Subtitle() {
                        @Override public String read() {
                            PriceList current = PriceLists.find(id);
                            // The flag stays empty for enabled lists and for lists that can no
                            // longer be found.
                            return current == null || current.enabled ? "" : "Izklopljen"; } }));
        }
        return result;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenHeader.withAdd(this, new Runnable() {
            @Override public void run() {
                PriceListText.askName(CenikiActivity.this, "Nov cenik", "",
                        new PriceListText.OnName() {
                    @Override public void named(String entered) {
                        // The new list is saved before the rebuild and before it is opened, so
                        // both this screen and CenikActivity find it by id.
                        PriceList list = PriceLists.create(entered);
                        PriceLists.put(list);
                        rebuild();
                        open(list.id);
                    } });
            } });
    }

    @Override protected void onResume() {
        super.onResume();
        rebuild();
    }

    private void open(String id) {
        Intent intent = new Intent(this, CenikActivity.class);
        intent.putExtra(CenikActivity.EXTRA_ID, id);
        startActivity(intent);
    }
}
