/*
 * Prints an invoice on a Bluetooth printer in two stages, first its text lines and then its QR
 * code, each with its own connect and disconnect through one shared BluetoothConnectionManager.
 * printInvoiceWithRetry is the entry point: it does nothing when BaseApp.IS_SUNMI is set, and on
 * an IOException it clears the socket and runs printInvoice once more. The invoiceTextPrinted flag
 * carries over between the two runs, so the second run prints only what the first did not finish.
 */
package si.valrinia.POS_local.printing.printer;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;

import si.valrinia.POS_local.BaseApp;

public class ThermalPrinterHandler {

    final static String TAG = "my_BLUETOOTH";
    BluetoothConnectionManager bluetoothMng;
    InvoiceTextPrinter invoiceTextPrinter;
    QRCodePrinter qrCodePrinter;

    private Activity activity;

    // Set once the invoice text has been printed, so a retry only prints the QR code.
    private boolean invoiceTextPrinted;

    public ThermalPrinterHandler(Activity activity) {
        this.activity = activity;
        this.bluetoothMng = new BluetoothConnectionManager(activity);
        this.invoiceTextPrinter = new InvoiceTextPrinter(bluetoothMng);
        this.qrCodePrinter = new QRCodePrinter(bluetoothMng);
    }

    public static void printInvoiceWithRetry(DllPOSInvoiceResponse.DllInvoice qrInvoice, ThermalPrinterHandler thermalPrinterHandler, Activity activity) throws Exception {
        if (BaseApp.IS_SUNMI) {
            return;
        }
        // A second attempt on a new socket when the first one fails.
        thermalPrinterHandler.invoiceTextPrinted = false;
        try {
            thermalPrinterHandler.printInvoice(qrInvoice);
        } catch (IOException firstAttempt) {
            // Clearing the socket makes printInvoice reconnect for the text if the text stage had
            // not finished.
            thermalPrinterHandler.bluetoothMng.socket = null;
            thermalPrinterHandler.printInvoice(qrInvoice);
        }
    }

    private void printInvoice(DllPOSInvoiceResponse.DllInvoice qrInvoice) throws IOException {
        Log.d(TAG, "START PRINT INVOICE METHOD");

        if (!invoiceTextPrinted) {
            // Connects only when there is no usable socket or stream, so a link that is still open
            // is reused.
            if (bluetoothMng.socket == null || !bluetoothMng.socket.isConnected() || bluetoothMng.outputStream == null) {

                //connect to printer for printing text
                bluetoothMng.connectToPrinterForPrintingText();
            }
            Log.d(TAG, "CONNECT TO PRINTER FOR PRINTING TEXT");
            //print invoice text
            invoiceTextPrinter.printInvoiceText(qrInvoice.getInvoiceLines());
            // Set before the disconnect, so a failure while disconnecting or during the QR stage
            // makes the retry skip the text.
            invoiceTextPrinted = true;
            Log.d(TAG, "PRINT INVOICE TEXT FINISH");

            //disconnect
            bluetoothMng.disconnectFromPrinterForPrintingText();
        }


        //connect to printer for printing qr code
        qrCodePrinter.connectToPrinterForPrintingQrCode(qrInvoice.getQrCode());


        if (qrInvoice.getQrCode() != null && !qrInvoice.getQrCode().equals("")) {
            //print qr code
            qrCodePrinter.printInvoiceQrCode(qrInvoice.getQrCode());
        }

        Log.d(TAG, "PRINT INVOICE QR CODE");
        //disconnect

        qrCodePrinter.disconnectFromPrinterForPrintingQrCode();
    }

    private void testPrinter() throws IOException {
        DllPOSInvoiceResponse.DllInvoice qrInvoice = new InvoiceTest().printInvoiceTest();

        // Reset so the sample invoice prints both its text and its QR code.
        invoiceTextPrinted = false;
        printInvoice(qrInvoice);
    }

}
