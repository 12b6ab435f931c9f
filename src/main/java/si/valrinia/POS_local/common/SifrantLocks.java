package si.valrinia.POS_local.common;

/**
 * Decides which changes this till may make to the article and partner files, based on whether
 * Valrinia imports each file for this till and whether service mode is on. Service mode lifts
 * every lock.
 *
 * Articles and partners follow different rules: an imported article file is locked for adding and
 * editing, while a partner created on this till stays editable even when partners are imported.
 */
public final class SifrantLocks {
    private final boolean serviceMode;
    private final boolean importsArticles;
    private final boolean importsPartners;

    public SifrantLocks(boolean serviceMode, boolean importsArticles, boolean importsPartners) {
        this.serviceMode = serviceMode;
        this.importsArticles = importsArticles;
        this.importsPartners = importsPartners;
    }

    /** Reads the current service mode and provisioning state. */
    public static SifrantLocks current() {
        return new SifrantLocks(ServiceMode.isOn(),
                Provisioning.imports(ProvisionedItem.ARTICLES),
                Provisioning.imports(ProvisionedItem.PARTNERS));
    }

    /** Adding is locked while Valrinia imports the article file. */
    public boolean canAddArticles() {
        return serviceMode || !importsArticles;
    }

    /** Editing is locked while Valrinia imports the article file. */
    public boolean canEditArticles() {
        return serviceMode || !importsArticles;
    }

    /** Renaming also needs the article not to have been sold this year. */
    public boolean canRenameArticle(boolean soldThisYear) {
        // Both locks must pass: the article file must be editable, and either service mode is on
        // or the article was not sold this year. Service mode lifts both.
        return canEditArticles() && (serviceMode || !soldThisYear);
    }

    /** Deleting also needs the article not to have been sold this year. */
    public boolean canDeleteArticle(boolean soldThisYear) {
        // The same two locks as renaming, so deleting and renaming are allowed or refused
        // together.
        return canEditArticles() && (serviceMode || !soldThisYear);
    }

    public boolean canAddPartners() {
        // Partners can always be added, whether or not they are imported and whether or not
        // service mode is on.
        return true;
    }

    /** An imported partner is locked unless it was created on this till. */
    public boolean canEditPartner(boolean createdOnThisTill) {
        // Any one of the three conditions is enough on its own.
        return serviceMode || !importsPartners || createdOnThisTill;
    }

    /** True when the article file is imported from Valrinia and service mode is off. */
    public boolean articlesOwnedByValrinia() {
        // This is always the exact negation of canEditArticles().
        return importsArticles && !serviceMode;
    }
}
