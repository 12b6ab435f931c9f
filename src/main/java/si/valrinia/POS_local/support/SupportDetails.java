/*
 * Builds the plain-text block of register details that is appended to a support message, one
 * "Label: value" line per entry. text calls one small helper per entry in a fixed order. Each
 * helper catches its own exceptions and returns the placeholder instead, so one failing source
 * does not stop the rest of the block. The fiscal data is read once and feeds four of the lines.
 * line turns blank or null values into the placeholder, so helpers may pass an empty string.
 */
package si.valrinia.POS_local.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.LicenceFile;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.AndroidStoragePCKS12Certificate;

/**
 * Collects the register's details that accompany a support message: the
 * application version, how the application is used, the register's FURS
 * identification, the certificate expiry, the operator, the business premise,
 * the registration date and the licence in force. Each entry falls back to
 * "Ni podatka" when its source is unavailable.
 */
public final class SupportDetails {

    /**
     * Output format for every date in the block.
     */
    private static final String DAY_PATTERN = "dd.MM.yyyy";
    /**
     * Format of the licence's date string. It is parsed with this pattern and printed again with
     * DAY_PATTERN.
     */
    private static final String LICENCE_PATTERN = "yyyy-MM-dd";
    private static final String UNKNOWN = "Ni podatka";

    private static final String VALIDITY_DATE = "validity_date";
    private static final String PREMISE_TYPE = "business_premise_type_spinner_position";

    private SupportDetails() {
    }

    /** The full details block, one "Label: value" line per entry. */
    public static String text(Context context) {
        StringBuilder sb = new StringBuilder();

        line(sb, "Verzija aplikacije", "2.0.7-taxphonetest-DEBUG");
        line(sb, "Način uporabe", usageMode());

        FursFiscalData furs = furs();
        line(sb, "Oznaka prostora", furs == null ? "" : furs.getBusinessPremiseId());
        line(sb, "Oznaka naprave", furs == null ? "" : furs.getElectronicDeviceId());
        line(sb, "Davčna številka", furs == null ? "" : furs.getTaxnum());
        line(sb, "Potek certifikata", certificateExpiry(context));
        line(sb, "Operater", operator());

        premise(context, sb);

        // Without fiscal data the empty string becomes the placeholder. Otherwise the taxpayer
        // flag prints as DA or NE.
        line(sb, "Zavezanec", furs == null ? "" : furs.isDavcniZavezanec() ? "DA" : "NE");
        line(sb, "Datum registracije", registrationDate(context));
        line(sb, "Veljavnost licence", licenceValidity());
        line(sb, "Funkcije licence", licenceModules());
        line(sb, "Aktivna", licenceActive());

        return sb.toString();
    }

    /**
     * Any exception while reading the stored fiscal data becomes null, which text turns into
     * placeholder lines.
     */
    private static FursFiscalData furs() {
        try {
            return GPersistentFursData.GetOrNull();
        } catch (Exception ex) {
            return null;
        }
    }

    /** The postal address when the premise type is 0, otherwise the premise type letter. */
    private static void premise(Context context, StringBuilder sb) {
        // If reading fails partway through, lines already appended stay in the block and the rest
        // are left out.
        try {
            SharedPreferences prefs = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
            // A missing key reads as 0, so the address lines are shown.
            int type = prefs.getInt(PREMISE_TYPE, 0);

            if (type == 0) {
                line(sb, "Katastrska številka", prefs.getString("cadastral_number", ""));
                line(sb, "Številka zgradbe", prefs.getString("building_number", ""));
                line(sb, "Številka sekcije zgradbe", prefs.getString("building_section_number", ""));
                line(sb, "Ulica", prefs.getString("street", ""));
                line(sb, "Hišna številka", prefs.getString("house_number", ""));
                line(sb, "Mesto", prefs.getString("city", ""));
                line(sb, "Poštna številka", prefs.getString("postal_code", ""));
            } else {
                // Nonzero types map to letters starting at A: type 1 gives A, type 2 gives B, type
                // 3 gives C.
                line(sb, "Tip poslovnega prostora", String.valueOf((char) ('A' + (type - 1))));
            }
        } catch (Exception ex) {
            // omit the premise lines rather than block the email
        }
    }

    /** The stored validity date, or "Ni podatka" when none is stored. */
    private static String registrationDate(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
            // This check is needed because getLong's default of 0 would otherwise print as the
            // epoch day instead of the placeholder.
            if (!prefs.contains(VALIDITY_DATE)) {
                return UNKNOWN;
            }
            return day(new Date(prefs.getLong(VALIDITY_DATE, 0L)));
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    /**
     * Opens the stored certificate with its saved password and reports its expiry day. Any
     * exception while loading, or a null expiry, gives the placeholder.
     */
    private static String certificateExpiry(Context context) {
        try {
            String password = GPersistentString.Get("CERTIFICATE_PASSWORD");
            AndroidStoragePCKS12Certificate certificate = new AndroidStoragePCKS12Certificate(
                    GGlobals.IS_PRODUCTION, context,
                    "fiscallization_certificate.crt", password);
            Date expiry = certificate.getCertificateExpirationDate();
            return expiry == null ? UNKNOWN : day(expiry);
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    private static String licenceValidity() {
        try {
            SimpleDateFormat parser = new SimpleDateFormat(LICENCE_PATTERN, Locale.ROOT);
            // Strict parsing rejects out-of-range parts such as month 13. That yields the
            // placeholder instead of a rolled-over date.
            parser.setLenient(false);
            return day(parser.parse(Licence.current().date));
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    /**
     * Lists the keys of the allowed modules in enum declaration order, joined by ", ". A licence
     * that allows everything prints "vse", and one that allows none prints "nobena".
     */
    private static String licenceModules() {
        try {
            LicenceFile licence = Licence.current();
            if (licence.allowsEverything()) {
                return "vse";
            }
            StringBuilder modules = new StringBuilder();
            for (LicensedModule module : LicensedModule.values()) {
                if (licence.allows(module.key)) {
                    if (modules.length() > 0) {
                        modules.append(", ");
                    }
                    modules.append(module.key);
                }
            }
            return modules.length() == 0 ? "nobena" : modules.toString();
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    /**
     * Reports whether the licence is active, or the placeholder if the check throws.
     */
    private static String licenceActive() {
        try {
            return Licence.isActive() ? "da" : "ne - deaktivirana";
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    private static String usageMode() {
        try {
            // A device that keeps its own data is used standalone; otherwise it
            // is used connected to Valrinia.
            return Provisioning.keepsDataOnDevice() ? "Samostojno" : "Povezano z Birokratom";
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

    /**
     * Gives the logged-in operator's username. It gives the placeholder when nobody is logged in
     * or when reading the username throws.
     */
    private static String operator() {
        try {
            if (GGlobals.vpisaniOperater != null) {
                return GGlobals.vpisaniOperater.username;
            }
        } catch (Exception ex) {
            // fall through to "Ni podatka"
        }
        return UNKNOWN;
    }

    /**
     * Creates a new formatter per call because SimpleDateFormat holds mutable state and is not
     * thread-safe. Locale.ROOT keeps the output independent of the device language.
     */
    private static String day(Date date) {
        return new SimpleDateFormat(DAY_PATTERN, Locale.ROOT).format(date);
    }

    /** Appends "Label: value" (or "Label: Ni podatka" for a blank value) on its own line. */
    private static void line(StringBuilder sb, String label, String value) {
        sb.append(label).append(": ");
        // Values are trimmed before they are printed, so whitespace-only values also become the
        // placeholder.
        sb.append((value == null || value.trim().isEmpty()) ? UNKNOWN : value.trim());
        sb.append("\n");
    }
}
