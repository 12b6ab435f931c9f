/*
 * Builds the payment-methods settings screen as toggle cards. It shows cash and card built-ins
 * backed by string preferences, a dobavnica group when the licence allows it, and one toggle per
 * method from PaymentMethods.custom(). Every switch-off path asks PaymentMethods.isTheLastOne
 * first and calls refuse instead when it answers true. The header's add button and each custom
 * row's long press open PaymentMethodDialog, whose onChanged callback rebuilds the card list after
 * a save or delete.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

/**
 * Payment methods: the built-in ones first, dobavnica when licensed, then whatever the shop
 * has added. Long-pressing an added one opens its edit dialog.
 */
public class NaciniPlacilaActivity extends CardMenuActivity {

    /**
     * The stored values for the built-in toggles and the signature toggle.
     */
    private static final String TRUE  = "true";
    private static final String FALSE = "false";

    /**
     * Passed to PaymentMethodDialog, because adding, renaming or deleting changes which cards
     * exist. It therefore calls rebuild, while the toggles only call refresh.
     */
    private final Runnable onChanged = new Runnable() {
        @Override public void run() {
            rebuild();
        }
    };

    @Override
    protected String screenTitle() {
        return "Načini plačil";
    }

    @Override
    protected java.util.List<CardItem> cards() {
        java.util.List<CardItem> cards = new java.util.ArrayList<>();
        cards.add(builtIn("Gotovinsko plačilo", "Gotovina", "NACINPLACILAGOTOVINA"));
        cards.add(builtIn("Plačilo s kartico", "Kartica", "NACINPLACILAKARTICA"));
        if (Licence.allows(LicensedModule.DOBAVNICA))
            cards.add(dobavnica());
        for (si.valrinia.POS_local.payment_methods.PaymentMethod method :
                si.valrinia.POS_local.payment_methods.PaymentMethods.custom())
            cards.add(custom(method));
        return cards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenHeader.withAdd(this, new Runnable() {
            @Override public void run() {
                PaymentMethodDialog.add(NaciniPlacilaActivity.this, onChanged);
            }
        });
    }

    /**
     * name is used only for the last-one check, and key is the preference holding "true" or
     * "false". The switch state is read through PaymentMethods.isBuiltInOn(key) rather than
     * straight from the preference.
     */
    private CardItem builtIn(String title, final String name, final String key) {
        return CardItem.toggle(title, new CardItem.Switched() {
            @Override public boolean read() {
                return PaymentMethods.isBuiltInOn(key);
            }
        }, new CardItem.OnSwitched() {
            @Override public void switched(boolean on) {
                if (on) {
                    GPersistentString.Set(key, TRUE);
                    refresh();
                } else if (PaymentMethods.isTheLastOne(name)) {
                    refuse();
                } else {
                    GPersistentString.Set(key, FALSE);
                    refresh();
                }
            }
        });
    }

    private CardItem dobavnica() {
        java.util.List<CardItem> rows = new java.util.ArrayList<>();
        rows.add(builtIn("Vklopi dobavnico", "Dobavnica", "NACINPLACILADOBAVNICA"));
        // The signature row is enabled only while the dobavnica method is on, but its own value is
        // stored independently of it.
        rows.add(StoredChoice.toggle("Vklopi podpis na dobavnici",
                "NACINPLACILAVKLOPIPODPIS", FALSE, TRUE, false)
                .withSubtitle("Kupec se ob izdaji dobavnice podpiše na zaslon")
                .enabledWhen(new CardItem.Enabled() {
                    @Override public boolean read() {
                        return PaymentMethods.isBuiltInOn("NACINPLACILADOBAVNICA");
                    }
                }));
        return CardItem.group("Dobavnica", rows);
    }

    private CardItem custom(final si.valrinia.POS_local.payment_methods.PaymentMethod method) {
        // The state is looked up by id on every read, so edits from the dialog show up. A method
        // deleted in the meantime reads as off.
        return CardItem.toggle(method.name, new CardItem.Switched() {
            @Override public boolean read() {
                si.valrinia.POS_local.payment_methods.PaymentMethod m =
                        PaymentMethods.find(method.id);
                return m != null && m.enabled;
            }
        }, new CardItem.OnSwitched() {
            @Override public void switched(boolean on) {
                // Switching on is always accepted. Switching off passes only when isTheLastOne is
                // false.
                if (!on && PaymentMethods.isTheLastOne(method.name)) {
                    refuse();
                    return;
                }
                PaymentMethods.setEnabled(method.id, on);
            }
        }).withSubtitle(subtitle(method))
          .withLongPress(new Runnable() {
            @Override public void run() {
                si.valrinia.POS_local.payment_methods.PaymentMethod m =
                        PaymentMethods.find(method.id);
                // The method may have been deleted since this card was built, so the editor opens
                // only if it is still found.
                if (m != null)
                    PaymentMethodDialog.edit(NaciniPlacilaActivity.this, m, onChanged);
            }
        });
    }

    /// Hints at the long press and, when data goes to Valrinia, at the code the method is
    /// exported as.
    private static String subtitle(
            si.valrinia.POS_local.payment_methods.PaymentMethod method) {
        // For example, a method with valriniaCode "K" shows "V Valrinia kot Kartica · pridržite za
        // urejanje". Any other code is shown as Gotovina.
        if (Provisioning.keepsDataOnDevice()) return "Pridržite za urejanje";
        String as = "K".equals(method.valriniaCode) ? "Kartica" : "Gotovina";
        return "V Valrinia kot " + as + " · pridržite za urejanje";
    }

    private void refuse() {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Opozorilo")
                .setMessage(PaymentMethodDialog.LAST_ONE)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create());
        // Rebuilding redraws the switch the user just flipped from the stored value, which the
        // refusal left unchanged.
        rebuild();
    }
}
