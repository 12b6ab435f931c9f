/*
 * Application startup: fills shared GGlobals fields from Product, then runs a fixed sequence of
 * startup steps (scan speed, event log, order store, metadata, document texts, payment method
 * defaults). It then loads the fiscalization certificate and binds the printer service when
 * SunmiPrinterService reports it present.
 */
package si.valrinia.POS_local;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.cards.settings.ScanningSpeed;
import si.valrinia.POS_local.data.sqlite.DocumentTexts;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;

public class BaseApp  extends MultiDexApplication {
    /**
     * Stays false until onCreate sets it from SunmiPrinterService.isPresent().
     */
    public static boolean IS_SUNMI = false;

    @Override
    public void onCreate() {
        super.onCreate();

        GGlobals.APPLICATION_CONTEXT = getApplicationContext();
        GGlobals.useFiscallization = Product.fiscalizes();
        GGlobals.IS_PRODUCTION = Product.isProduction();
        ScanningSpeed.load();
        EventLog.noteAppVersion();
        OrderStore.Factory.getStore(getApplicationContext());
        Meta.stamp(getApplicationContext());
        DocumentTexts.sync(getApplicationContext());
        PaymentMethods.defaultDobavnicaOffOnFreshInstall(getApplicationContext());

        // A failure to load the fiscalization certificate is logged so that startup still
        // finishes; the app then runs without it.
        try
        {
            PersistedFiscallizationCertificate.initialize(getApplicationContext());
        } catch (Exception e) {
           Log.e("BaseApp", "Failed to initialize fiscalization certificate", e);
        }

        // The printer service is bound only when present, so on other devices getInstance() is
        // never called here.
        IS_SUNMI = SunmiPrinterService.isPresent();
        if( IS_SUNMI )
            SunmiPrinterService.getInstance().bind();
    }

}
