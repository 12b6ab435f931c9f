package si.valrinia.POS_local.payment_methods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Čista pravila imen in obstoja načinov plačila, brez baze.
public final class PaymentMethodRules {

    // Imena vgrajenih načinov plačila.
    public static final String GOTOVINA = "Gotovina";
    public static final String KARTICA  = "Kartica";
    public static final String DOBAVNICA = "Dobavnica";

    /** Največja dolžina imena načina plačila. */
    public static final int MAX_NAME_LENGTH = 17;

    /** Koda, ki jo Valrinia pozna za vsakega od vgrajenih načinov. */
    public static final String CODE_GOTOVINA = "G";
    public static final String CODE_KARTICA  = "K";
    public static final String CODE_DOBAVNICA = "T";

    // Imena, ki jih uporabniški način plačila ne sme imeti.
    private static final String[] RESERVED = { GOTOVINA, KARTICA, DOBAVNICA, "Neznano" };

    private PaymentMethodRules() { }

    /**
     * Imena vseh vklopljenih načinov plačila, po vrsti: vgrajeni,
     * nato vklopljeni uporabniški.
     */
    public static List<String> enabledNames(boolean gotovinaOn, boolean karticaOn,
                                            boolean dobavnicaOn, List<PaymentMethod> custom) {
        List<String> out = new ArrayList<String>();
        if (gotovinaOn) out.add(GOTOVINA);
        if (karticaOn) out.add(KARTICA);
        if (dobavnicaOn) out.add(DOBAVNICA);
        for (PaymentMethod m : custom) {
            if (m.enabled) out.add(m.name);
        }
        return out;
    }

    /**
     * V kaj se sme spremeniti način plačila {@code current}.
     *
     * Dobavnice in trenutnega načina v seznamu ni.
     */
    public static List<String> changeTargets(String current, List<String> enabled) {
        List<String> out = new ArrayList<String>();
        for (String m : enabled) {
            // Dobavnica is never a change target, even when it is enabled. The current method is
            // dropped by exact, case-sensitive match.
            if (DOBAVNICA.equals(m)) continue;
            if (!m.equals(current)) out.add(m);
        }
        return out;
    }

    /**
     * Ali je {@code name} edini vklopljeni način plačila.
     */
    public static boolean isTheLastOne(String name, List<String> enabled) {
        // An empty list gives false, and so does a list whose only entry is another method.
        return enabled.size() == 1 && enabled.get(0).equals(name);
    }

    /**
     * Koda, ki jo ta vrednost ima na dokumentu za Valrinia.
     * {@code null}, če je ne pozna.
     */
    public static String valriniaCode(String name, List<PaymentMethod> custom) {
        // Built-in names are checked before custom ones and need an exact match, so a custom
        // method with a built-in name would never be reached here.
        if (GOTOVINA.equals(name))   return CODE_GOTOVINA;
        if (KARTICA.equals(name))    return CODE_KARTICA;
        if (DOBAVNICA.equals(name))  return CODE_DOBAVNICA;
        for (PaymentMethod m : custom) {
            if (m.name.equals(name)) return m.valriniaCode;
        }
        return null;
    }

    /**
     * Problem imena ali {@code null}, če je dovolj.
     *
     * @param ownId id urejanega načina, ki se tudi sme imenovati tako kot je;
     *              sicer bi ga ta funkcija imela za podvojenega samega s sabo
     */
    public static String nameProblem(String rawName, List<PaymentMethod> custom, long ownId) {
        // A null name counts as blank. The length limit applies to the trimmed name, so "  Bon  "
        // counts as 3 characters.
        String name = (rawName == null) ? "" : rawName.trim();
        if (name.isEmpty()) return "Vpišite ime načina plačila.";
        if (name.length() > MAX_NAME_LENGTH) {
            return "Ime je lahko dolgo največ " + MAX_NAME_LENGTH + " znakov.";
        }
        // Reserved names include "Neznano", and case is ignored, so "gotovina" is rejected too.
        for (String reserved : RESERVED) {
            if (sameName(reserved, name)) {
                return "Ime \"" + reserved + "\" je že rezervirano.";
            }
        }
        for (PaymentMethod m : custom) {
            // Skipping ownId lets an edited method keep its name or change only its case without
            // clashing with itself.
            if (m.id != ownId && sameName(m.name, name)) {
                return "Način plačila s tem imenom že obstaja.";
            }
        }
        return null;
    }

    /** Imena se primerjajo brez presledkov na robovih in brez razlike med velikimi in malimi črkami. */
    private static boolean sameName(String one, String other) {
        // Locale.ROOT keeps lower-casing the same whatever the device language is.
        return one.trim().toLowerCase(Locale.ROOT).equals(other.trim().toLowerCase(Locale.ROOT));
    }
}
