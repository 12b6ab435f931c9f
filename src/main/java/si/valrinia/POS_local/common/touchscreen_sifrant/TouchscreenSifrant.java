package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.List;

/**
 * The device-local touchscreen sifrant: the management data behind the touchscreen layout — its
 * categories with their tiles, the locally deleted categories and tiles, the known article codes and
 * the hash of the server touchscreen config it was built from.
 */
public class TouchscreenSifrant {
    /** Version of the sifrant schema. */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Stays 0 unless set; buildFrom sets SCHEMA_VERSION.
     */
    private int schemaVersion;
    /** SHA-256 of the touchscreen config the sifrant was built from. */
    private String serverTouchscreenHash;
    /** Article codes known when the sifrant was built. */
    private List<String> knownArticleCodes;
    /** Keys of server categories the user deleted locally. */
    private List<String> deletedCategoryKeys;
    /** Server tiles the user deleted locally. */
    private List<DeletedTile> deletedTiles;
    private List<SifrantCategory> categories;

    public TouchscreenSifrant() {
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getServerTouchscreenHash() {
        // Never returns null; an unset hash reads as "", which hash() never produces, so it never
        // matches a built hash.
        return serverTouchscreenHash == null ? "" : serverTouchscreenHash;
    }

    public void setServerTouchscreenHash(String serverTouchscreenHash) {
        this.serverTouchscreenHash = serverTouchscreenHash;
    }

    public List<String> getKnownArticleCodes() {
        // Created on first read and kept, so additions to the returned list persist, including
        // when the field was null in stored data.
        if (knownArticleCodes == null) knownArticleCodes = new ArrayList<>();
        return knownArticleCodes;
    }

    public void setKnownArticleCodes(List<String> knownArticleCodes) {
        // The given list is kept as is; null is allowed, and the next get replaces it with an
        // empty list.
        this.knownArticleCodes = knownArticleCodes;
    }

    public List<String> getDeletedCategoryKeys() {
        if (deletedCategoryKeys == null) deletedCategoryKeys = new ArrayList<>();
        return deletedCategoryKeys;
    }

    public void setDeletedCategoryKeys(List<String> deletedCategoryKeys) {
        this.deletedCategoryKeys = deletedCategoryKeys;
    }

    public List<DeletedTile> getDeletedTiles() {
        if (deletedTiles == null) deletedTiles = new ArrayList<>();
        return deletedTiles;
    }

    public void setDeletedTiles(List<DeletedTile> deletedTiles) {
        this.deletedTiles = deletedTiles;
    }

    public List<SifrantCategory> getCategories() {
        if (categories == null) categories = new ArrayList<>();
        return categories;
    }

    public void setCategories(List<SifrantCategory> categories) {
        this.categories = categories;
    }

    /** A locally deleted tile: which server category it belonged to, and which article code. */
    public static class DeletedTile {
        private String categoryId;
        private String code;

        /**
         * Fields stay null here; the getters read them as empty strings.
         */
        public DeletedTile() {
        }

        public DeletedTile(String categoryId, String code) {
            this.categoryId = categoryId;
            this.code = code;
        }

        public String getCategoryId() {
            return categoryId == null ? "" : categoryId;
        }

        public String getCode() {
            return code == null ? "" : code;
        }
    }
}
