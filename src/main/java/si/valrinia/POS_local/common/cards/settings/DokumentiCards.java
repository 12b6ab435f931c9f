/*
 * Builds the card group for document settings that a host activity places in its menu, and it
 * holds no state of its own. The preview card is always present; unless the product check passes,
 * the group stops there under the shorter title. Otherwise it adds the UPN QR card when the
 * licence allows that module, then a stored toggle and a stored e-mail recipients text, all under
 * the longer title.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

public final class DokumentiCards {

    private DokumentiCards() {
    }

    public static CardItem group(final Activity host) {
        List<CardItem> cards = new ArrayList<>();

        cards.add(CardItem.does("Izgled dokumenta", new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(host, ADocumentRenderer.class);
                // The renderer is started with an empty list under the contentToPrint extra.
                intent.putExtra("contentToPrint", new ArrayList());
                host.startActivity(intent);
            } }));

        if (!si.valrinia.POS_local.common.Product.isTaxphone()) {
            return CardItem.group("Dokumenti", cards);
        }

        // The UPN QR card appears only when the licence allows that module, and its subtitle is
        // read each time, so it reflects the current setting.
        if (Licence.allows(LicensedModule.UPN_QR)) {
            cards.add(CardItem.opens("UPN QR na računu", new Runnable() {
                        @Override public void run() {
                            host.startActivity(new Intent(host, UpnQrNastavitveActivity.class));
                        } })
                    .withSubtitle(new CardItem.Subtitle() {
                        @Override public String read() {
                            return UpnQrSettings.isOn() ? "Vklopljeno" : "Izklopljeno";
                        } }));
        }

        // Stored under the preference key "obracun_show_artikli"; the other arguments are passed
        // through to StoredChoice unchanged.
        cards.add(StoredChoice.toggle("Prikaži artikle na obračunu", "obracun_show_artikli",
                "false", "true", true)
                .withSubtitle("Izklopljeno natisne samo davke in seštevke"));

        // The callback refreshes the host only when it is a CardMenuActivity, so the subtitle
        // shows the newly typed recipients. Other hosts are left unchanged.
        cards.add(StoredText.of(host, "Z obračun po e-pošti", "obracun_mail_recipients",
                new Runnable() {
                    @Override public void run() {
                        if (host instanceof CardMenuActivity) {
                            ((CardMenuActivity) host).refresh();
                        }
                    } })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // The recipients are trimmed, so text made only of spaces counts as empty
                        // and shows the hint.
                        String typed = ZObracunMailSettings.recipients().trim();
                        return typed.isEmpty()
                                ? "Ni prejemnika · več naslovov ločite z vejico"
                                : typed;
                    } }));
        return CardItem.group("Dokumenti in obračun", cards);
    }
}
