package si.valrinia.POS_local.orders_full.fiscalization;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;

/** The state the FURS tests start from: a logged-in operator and, where asked, a registered premise. */
public final class FursSession {

    public static final String TAX_NUMBER = "12345679";
    public static final String PASSWORD = "test";

    private FursSession() {}

    public static byte[] clientCertificate() throws Exception {
        return Files.readAllBytes(new File(System.getProperty("stubs.dir", "target/stubs"), "client.p12").toPath());
    }

    /** What a login leaves: the operator and the permissions of an admin. */
    public static void loggedIn(Context context) {
        ValriniaOperater operator = new ValriniaOperater();
        operator.username = "ana";
        operator.password = "1";
        operator.taxnum = TAX_NUMBER;
        operator.admin = true;
        GGlobals.vpisaniOperater = operator;
        Permissions.loadFor(context, operator.username, true);
    }

    /** What a registration leaves: the certificate stored by the app and the premise data. */
    public static void registered(Context context) throws Exception {
        PersistedFiscallizationCertificate.storeCertificate(context,
                Base64.encodeToString(clientCertificate(), Base64.DEFAULT), PASSWORD);
        FursFiscalData data = new FursFiscalData();
        data.setTaxnum(TAX_NUMBER);
        data.setBusinessPremiseId("PP1");
        data.setElectronicDeviceId("BL1");
        data.setDavcniZavezanec(true);
        data.setPremiseType("A");
        data.setRegisteredAt(System.currentTimeMillis());
        GPersistentFursData.Set(GsonProvider.get().toJson(data));
    }

    /** What an import leaves: one article (Kava, 1,80 EUR, 22 %) in the catalogue the till reads; returns its code. */
    public static String coffeeInCatalogue(Context context) {
        ArticleRecord coffee = new ArticleRecord();
        coffee.setName("Kava");
        coffee.setPrice("1,80");
        coffee.setTaxRate("22");
        coffee.setUnit("kos");
        coffee.setHasPrice(true);
        ArticleStore articles = ArticleStore.Factory.getStore(context);
        String code = articles.getById(articles.insert(coffee)).getCode();
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        return code;
    }

    /** Idles the main looper until the condition holds, for up to 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Clicks the view that handles clicks for the text shown under root. */
    public static void click(View root, String text) {
        View view = withText(root, text);
        assertTrue("No view shows " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Whether the dialog on top shows the text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** The first view under root whose text contains the given text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
