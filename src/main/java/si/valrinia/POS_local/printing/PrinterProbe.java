/*
 * Checks that a printer can be reached by opening a connection on a background thread through
 * PrinterTask. PrinterTask shows a progress message while this runs and then calls onConnected or
 * onFailure on the UI thread. The printer type decides whether the Sunmi or the Bluetooth thermal
 * connection is opened.
 */
package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.util.function.Consumer;

import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

public final class PrinterProbe {

    private PrinterProbe() {
    }

    public static void go(Activity activity, Runnable onConnected, Consumer<Exception> onFailure) {
        PrinterTask.go(activity, "Preverjam povezavo...", new PrinterTask.Work() {
            @Override
            public void run() throws Exception {
                // Any exception from openConnection is caught by PrinterTask and passed to
                // onFailure.
                if (PrinterType.isSunmi()) {
                    SunmiPrinter.getInstance().openConnection();
                } else {
                    ThermalPrinter2.getInstance().openConnection();
                }
            }
        }, onConnected, onFailure);
    }
}
