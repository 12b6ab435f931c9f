/*
 * Prints a QR code through the HsBluetoothPrintDriver singleton, connected to the printer held by
 * BluetoothConnectionManager. connectToPrinterForPrintingQrCode must run first because it is the
 * only place the driver field is set; until then, the other two methods hit a null field.
 * printInvoiceQrCode stops the driver itself after printing.
 */
package si.valrinia.POS_local.printing.printer;

import android.os.SystemClock;

import com.mocoo.hang.rtprinter.driver.BarcodeType;
import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.IOException;

public class QRCodePrinter
{
    BluetoothConnectionManager bluetoothMng;
    private HsBluetoothPrintDriver hsBluetoothPrintDriver;

    public QRCodePrinter(BluetoothConnectionManager bluetoothMng)
    {
        this.bluetoothMng = bluetoothMng;

    }

    void connectToPrinterForPrintingQrCode(String invoiceQrCode) throws IOException
    {
        // Only null is rejected; an empty string passes.
        if(invoiceQrCode == null)
        {
            throw new IOException("Empty QR code.");
        }
        hsBluetoothPrintDriver = HsBluetoothPrintDriver.getInstance();
        // Three fixed one-second sleeps make this method block the calling thread for about three
        // seconds.
        SystemClock.sleep(1000);

        hsBluetoothPrintDriver.start();

        SystemClock.sleep(1000);

        hsBluetoothPrintDriver.connect(bluetoothMng.printer);

        SystemClock.sleep(1000);
    }

    void printInvoiceQrCode(String invoiceQrCode)
    {
        hsBluetoothPrintDriver.AddCodePrint(BarcodeType.QR_CODE, invoiceQrCode);
        // Four CR/LF pairs feed the paper past the printed QR code.
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();


        hsBluetoothPrintDriver.stop();
    }

    void disconnectFromPrinterForPrintingQrCode()
    {
        hsBluetoothPrintDriver.stop();
    }


}
