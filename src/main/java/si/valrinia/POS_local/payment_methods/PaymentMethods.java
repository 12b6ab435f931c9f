package si.valrinia.POS_local.payment_methods;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.PaymentMethodStore;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/**
 * Načini plačila naprave: vgrajeni z vklopom v nastavitvah in uporabniški iz baze.
 */
public final class PaymentMethods {

    /**
     * A built-in method is off only when this exact lower-case value is stored.
     */
    private static final String FALSE = "false";

    private PaymentMethods() { }

    /** Vsi uporabniško dodani načini plačila, po vrsti. */
    public static List<PaymentMethod> custom() {
        // Every call reads the store again, so each helper below works on the current list.
        return store().getAll();
    }

    /**
     * Imena načinov plačila, ki so trenutno ponujeni.
     */
    public static List<String> enabledNames() {
        return PaymentMethodRules.enabledNames(
                isBuiltInOn("NACINPLACILAGOTOVINA"),
                isBuiltInOn("NACINPLACILAKARTICA"),
                isDobavnicaOffered(),
                custom());
    }

    /**
     * Ali je dobavnica ponujena: licenca jo dovoljuje in v nastavitvah ni izklopljena.
     */
    public static boolean isDobavnicaOffered() {
        // The licence is checked first, so a stored setting cannot turn Dobavnica on without it.
        return Licence.allows(LicensedModule.DOBAVNICA) && isBuiltInOn("NACINPLACILADOBAVNICA");
    }

    /**
     * Imena, ki so za terminal na voljo: kartica in vsi uporabniški načini.
     */
    public static List<String> terminalNames() {
        List<String> out = new ArrayList<String>();
        out.add(PaymentMethodRules.KARTICA); // vedno, ne glede na vklop domače kartice
        // All custom methods are listed, including disabled ones.
        for (PaymentMethod m : custom()) out.add(m.name);
        return out;
    }

    /**
     * V kaj se sme spremeniti način plačila {@code current}.
     *
     * Gl. {@link PaymentMethodRules#changeTargets}.
     */
    public static List<String> changeTargets(String current) {
        return PaymentMethodRules.changeTargets(current, enabledNames());
    }

    /**
     * Ali je vgrajeni način vklopljen; privzeto je, izklopljen je le, če je shranjeno "false".
     */
    public static boolean isBuiltInOn(String key) {
        // Any other value, including an empty one for a setting never stored, means on. "False"
        // with a capital letter also counts as on.
        return !GPersistentString.Get(key).equals(FALSE);
    }

    /**
     * Ob sveži namestitvi, ko nastavitev dobavnice še ni shranjena, dobavnico privzeto izklopi.
     */
    public static void defaultDobavnicaOffOnFreshInstall(Context context) {
        // Any failure leaves the setting unstored, which means Dobavnica stays on.
        try {
            // An already stored value, even "true", is never overwritten.
            if (!GPersistentString.Get("NACINPLACILADOBAVNICA").isEmpty()) return;
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the app has never been updated. After an update the setting is left
            // unstored, so existing installs keep offering Dobavnica.
            if (info.firstInstallTime != info.lastUpdateTime) return;
            GPersistentString.Set("NACINPLACILADOBAVNICA", FALSE);
        } catch (Exception ignored) { }
    }

    /**
     * Ali je {@code name} edini vklopljeni način plačila.
     */
    public static boolean isTheLastOne(String name) {
        return PaymentMethodRules.isTheLastOne(name, enabledNames());
    }

    /** Koda za uvoz v Valrinia. {@code null}, če je ne pozna. */
    public static String valriniaCode(String name) {
        return PaymentMethodRules.valriniaCode(name, custom());
    }

    public static String nameProblem(String raw, long ownId) {
        return PaymentMethodRules.nameProblem(raw, custom(), ownId);
    }

    /**
     * Problem preimenovanja ali {@code null}, če ga ni.
     *
     * Preimenovanje ni dovoljeno, dokler so s tem načinom plačani dokumenti,
     * ki še niso izvoženi v Valrinia; ne velja, če naprava podatke hrani pri sebi.
     */
    public static String renameProblem(PaymentMethod method) {
        // A device that keeps its data locally can always rename.
        if (Provisioning.keepsDataOnDevice()) return null;
        // Orders are counted under the current name, so this must run before the store is updated.
        int unsent = store().unexportedOrdersPaidWith(method.name);
        if (unsent == 0) return null;
        return "Z načinom \"" + method.name + "\" je plačanih " + unsent
                + " dokumentov, ki še niso izvoženi v Valrinia. Najprej jih izvozite.";
    }

    /** Doda novi uporabniški način plačila. */
    public static void add(String name, String valriniaCode) {
        // The name is trimmed to match the trimmed check in nameProblem. New methods always start
        // enabled.
        store().add(name.trim(), valriniaCode, true);
    }

    /**
     * Posodobi uporabniški način plačila; če je bil sprožilni način za EllyPay
     * ali UPN QR, ga preimenuje tudi tam.
     */
    public static void update(PaymentMethod before, PaymentMethod after) {
        // before must hold the old name. Trigger settings are matched by exact old name after the
        // store is updated.
        store().update(after);
        if (before.name.equals(EllyPaySettings.triggerMethod())) {
            EllyPaySettings.setTriggerMethod(after.name);
        }
        if (before.name.equals(UpnQrSettings.triggerMethod())) {
            UpnQrSettings.setTriggerMethod(after.name);
        }
    }

    /** Vrne uporabniški način z danim id-jem ali {@code null}. */
    public static PaymentMethod find(long id) {
        for (PaymentMethod m : custom()) if (m.id == id) return m;
        return null;
    }

    /** Vklopi ali izklopi uporabniški način plačila. */
    public static void setEnabled(long id, boolean enabled) {
        store().setEnabled(id, enabled);
    }

    /**
     * Izbriše uporabniški način plačila.
     * Če je bil sprožilni način za EllyPay, se ta vrne na kartico.
     */
    public static void delete(PaymentMethod method) {
        // Only the EllyPay trigger is reset. It falls back to Kartica, which terminalNames always
        // lists.
        store().delete(method.id);
        if (method.name.equals(EllyPaySettings.triggerMethod())) {
            EllyPaySettings.setTriggerMethod(PaymentMethodRules.KARTICA);
        }
    }

    private static PaymentMethodStore store() {
        return PaymentMethodStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
    }
}
