/*
 * Wraps a key-to-version map and exposes the trimmed version stored under one fixed key, or "" if
 * the map or entry is missing. isUsable checks that this value begins with a numeric version.
 */
package si.valrinia.POS_local.update;

import java.util.Map;

public class UpdateManifest {

    private final Map<String, String> versions;

    public UpdateManifest(Map<String, String> versions) {
        this.versions = versions;
    }

    public String getVersion() {
        if (versions == null) return "";
        String v = versions.get("TaxphoneTest");
        return v == null ? "" : v.trim();
    }

    public String getKey() {
        return "TaxphoneTest";
    }

    public boolean isUsable() {
        return VersionNumber.isParseable( getVersion() );
    }
}
