/*
 * Builds the card list for the terminal-integration settings screen. It has an integration toggle
 * stored as "false" or "true" under INTEGRACIJA_ELLYPOS, a group of text rows for the terminal
 * connection, and a choice of the terminal payment method that triggers the terminal. Every
 * connection row shares one callback that calls refresh after a save. The choice reads and writes
 * the trigger method through EllyPaySettings and maps it to and from positions in the list of
 * terminal method names.
 */
package si.valrinia.POS_local.common.cards.settings;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;

/**
 * The EllyPOS integration settings: the integration switch, the terminal connection and the
 * payment method that triggers the terminal.
 */
public class EllyposNastavitveActivity extends CardMenuActivity {

    @Override
    protected String screenTitle() {
        return "Nastavitve EllyPOS";
    }

    @Override
    protected java.util.List<CardItem> cards() {
        java.util.List<CardItem> cards = new java.util.ArrayList<>();

        cards.add(StoredChoice.toggle("Omogoči integracijo z EllyPOS",
                "INTEGRACIJA_ELLYPOS", "false", "true", false));

        // One callback for all five connection rows, so saving any field re-reads the whole screen
        // through refresh.
        Runnable onSaved = new Runnable() {
            @Override public void run() {
                refresh();
            }
        };
        java.util.List<CardItem> povezava = new java.util.ArrayList<>();
        povezava.add(StoredText.of(this, "EllyPOS URL", "ELLYPOS_URL", onSaved));
        povezava.add(StoredText.of(this, "Elly ID", "TERMINAL_ID", onSaved));
        povezava.add(StoredText.of(this, "ECR ID", "ECR_ID", onSaved));
        povezava.add(StoredText.secret(this, "ECR Secret", "ECR_SECRET", onSaved));
        povezava.add(StoredText.number(this, "Timeout", "TIMEOUT", onSaved));
        cards.add(CardItem.group("Povezava s terminalom", povezava));

        cards.add(triggerMethod());
        return cards;
    }

    private CardItem triggerMethod() {
        // The names list is captured once per cards() call, and both read and chosen translate
        // between positions in it and the stored name. The array passed to the choice must
        // therefore keep the same order.
        final java.util.List<String> names =
                si.valrinia.POS_local.payment_methods.PaymentMethods.terminalNames();
        return CardItem.choice("Način plačila za EllyPOS",
                names.toArray(new String[0]),
                new CardItem.Selection() {
                    @Override public int read() {
                        int index = names.indexOf(EllyPaySettings.triggerMethod());
                        // A stored name missing from the list falls back to the position of
                        // "Kartica". If "Kartica" is also absent, indexOf gives -1.
                        return index < 0 ? names.indexOf("Kartica") : index;
                    }
                },
                new CardItem.OnChosen() {
                    @Override public void chosen(int index) {
                        EllyPaySettings.setTriggerMethod(names.get(index));
                        refresh();
                    }
                }).withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // The chosen method may have been switched off in Načini plačil.
                        if (!si.valrinia.POS_local.payment_methods.PaymentMethods.enabledNames()
                                .contains(EllyPaySettings.triggerMethod()))
                            return "Ta način plačila je izklopljen v Načinih plačil.";
                        // An empty subtitle while the trigger method is still among the enabled
                        // names.
                        return "";
                    }
                });
    }
}
