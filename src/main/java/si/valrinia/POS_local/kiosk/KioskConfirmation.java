package si.valrinia.POS_local.kiosk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.SpecificationFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;

/**
 * Builds the order confirmation slip. It is not a receipt.
 */
final class KioskConfirmation {

    /** Characters per printed line. */
    private static final int ROW_WIDTH = 32;

    private KioskConfirmation() {
    }

    /**
     * Builds the confirmation slip in the printer's markup.
     *
     * @param number the order number
     * @param racun the order
     * @param cardPayment whether the order was paid by card
     * @param sentToKitchen whether the order reached the kitchen
     * @return one printed line per entry
     */
    static ArrayList<String> forOrder(int number, OrderViewModel racun, boolean cardPayment, boolean sentToKitchen) throws Exception {
        ArrayList<String> lines = new ArrayList<>();

        lines.add("{C{C{NAROČILO}C}C}");
        lines.add("");
        lines.add("{!{!{Številka: " + number + "}!}!}");
        lines.add("");
        lines.add(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date()));
        lines.add("");

        lines.addAll(new SpecificationFormatter(ROW_WIDTH, false, new FormatterFactory(false, false)).Format(racun));

        lines.add("");

        if (cardPayment) {
            lines.add("{C{C{Plačano s kartico}C}C}");
            lines.add("{C{C{Počakajte na prevzem.}C}C}");
        } else {
            lines.add("{C{C{Plačilo na blagajni}C}C}");
            lines.add("{C{C{Povejte številko " + number + "}C}C}");
        }

        if (!sentToKitchen) {
            lines.add("");
            lines.add("{C{C{NAROČILO NI BILO POSLANO}C}C}");
            lines.add("{C{C{Pokažite račun osebju.}C}C}");
        }

        lines.add("");
        lines.add("{C{C{To ni račun.}C}C}");

        return lines;
    }
}
