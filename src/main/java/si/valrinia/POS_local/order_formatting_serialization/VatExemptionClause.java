package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.upn_qr.UpnQrBlock;

/**
 * Klavzula 94. člena ZDDV-1 na računu za izdajatelje, ki niso davčni zavezanci.
 *
 * <p>Ko je vklopljena, na računu piše, da DDV ni obračunan.</p>
 */
public final class VatExemptionClause {

    public static final String PREF = "klavzula_94_zddv";
    public static final String TEXT = "DDV ni obračunan na podlagi 1. odstavka 94. člena ZDDV-1.";

    private VatExemptionClause() {}

    public static boolean isSwitchedOn() {
        // Only the exact stored value "true" counts; an unset value or any other value means off.
        return "true".equals(GPersistentString.Get(PREF));
    }

    public static void setSwitchedOn(boolean on) {
        GPersistentString.Set(PREF, on ? "true" : "false");
    }

    /**
     * Klavzula je dovoljena le, če registrirani izdajatelj ni davčni zavezanec.
     */
    public static boolean isAllowed() {
        FursFiscalData registered = GPersistentFursData.GetOrNull();
        // Without registered FURS data, the clause is not allowed.
        return registered != null && !registered.isDavcniZavezanec();
    }

    /** Vrstice klavzule za račun, izdan pod danimi podatki FURS. */
    public static List<String> lines(FursFiscalData issuedUnder, int width) {
        // A null issuedUnder counts as not a tax payer. This overload checks the invoice's own
        // data, not isAllowed.
        boolean zavezanec = issuedUnder != null && issuedUnder.isDavcniZavezanec();
        return lines(isSwitchedOn(), zavezanec, width);
    }

    public static List<String> lines(boolean switchedOn, boolean zavezanec, int width) {
        var out = new ArrayList<String>();
        // Returns an empty list when the clause is switched off or the issuer is a tax payer.
        if (!switchedOn || zavezanec)
            return out;

        // The clause has a blank line before and after it. The text goes through UpnQrBlock.wrap
        // with the row width.
        out.add("");
        UpnQrBlock.wrap(out, TEXT, width);
        out.add("");
        return out;
    }
}
