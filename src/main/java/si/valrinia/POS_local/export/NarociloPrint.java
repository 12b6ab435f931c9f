/*
 * Prints a list of stored orders one at a time. print does nothing on an empty list and shows an
 * error when PrinterAvailability is not ready, otherwise it starts printFrom at index 0. printFrom
 * formats the document at the index and hands the pages to PrintImmediatelyOrDelay_Switch, with a
 * callback that calls printFrom again for index + 1.
 */
package si.valrinia.POS_local.export;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * Printing of stored Naročilo documents.
 */
final class NarociloPrint {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private NarociloPrint() {
    }

    /** Prints the documents if a printer is set up. */
    static void print(Activity activity, List<OrderViewModel> documents) {
        if (documents.isEmpty()) return;
        if (!PrinterAvailability.isReady()) {
            ApplicationStatusDisplayer.displayError(activity,
                    "Tiskalnik ni nastavljen. Izberite ga v Nastavitve > Tiskalniki.");
            return;
        }
        printFrom(activity, documents, 0);
    }

    /**
     * Prints the documents one after another, starting the next one from the
     * previous print's completion callback.
     */
    private static void printFrom(Activity activity, List<OrderViewModel> documents, int index) {
        // With two documents the chain runs for index 0, then index 1, and the callback with index
        // 2 ends here.
        if (index >= documents.size()) return;

        ArrayList<String> pages;
        try {
            pages = new NarociloFormatter(32).Format(documents.get(index));
        } catch (Exception e) {
            // Returning here also ends the chain, so documents after the one that failed are not
            // printed.
            Utility.showErrorDialog(activity, "Napaka pri tiskanju naročila.", e);
            return;
        }
        new PrintImmediatelyOrDelay_Switch(true,
                activity,
                () -> printFrom(activity, documents, index + 1)).Go(pages);
    }
}
