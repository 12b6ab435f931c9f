/*
 * Downloads the operator list and the paged article (artikli) and buyer (kupci) code lists through
 * an IDataAccessor, caches the raw text in persistent storage, copies it into the local SQLite
 * stores and rebuilds the in-memory sifrants from those stores. Data moves from download to cache,
 * then to the database, then to the sifrant. Each setup method can therefore also be called alone,
 * working from the cache or the database without a network. The store methods only log their
 * failures, so setup still runs afterwards on whatever the tables hold.
 */
package si.valrinia.POS_local.entry;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentArticlesCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.ArticleCatalogue;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class FetchAndStoreSifrant {

    /**
     * Filled by setupValriniaOperaters and read by storeOperatorsToDatabase, which therefore has
     * to run after it is set.
     */
    public ArrayList<ValriniaOperater> valriniaOperaters;
    public DllData sifrantArtiklov;
    public ArrayList<Row> sifrantArtiklovDataRows;

    public DllData sifrantKupcev;
    public ArrayList<Row> sifrantKupcevDataRows;
    static final String TAG = "FetchAndStoreSifrantLog";
    /**
     * Static, so the result of the last setupSifrantArtiklov is shared by every instance; it stays
     * false until that method has run.
     */
    static boolean thereAreArticlesWithNoPrice = false;

    public void fetchOperaters(IDataAccessor accessor) throws Exception {

        // Users.txt is cached before it is parsed, so setupValriniaOperaters can rebuild the
        // operators later from the cache without a download.
        String operaterjiBytes = accessor.DownloadFile("Users.txt");
        GPersistentString.Set("valrinia_operaterji", operaterjiBytes);
        setupValriniaOperaters();
    }

    public void setupValriniaOperaters() {

        String operaterjiString = GPersistentString.Get("valrinia_operaterji");
        // An empty cache throws instead of leaving valriniaOperaters unset.
        if (operaterjiString.equals("")) {
            throw new RuntimeException("Valrinia operaterji cache was empty!");
        }
        // The database is refreshed from this list straight away, so the stored operators follow
        // the cached Users.txt.
        valriniaOperaters = new ArrayList<>(UsersTxt.parse(operaterjiString));
        storeOperatorsToDatabase();
    }

    /// Writes every operator parsed from Users.txt to the local database.
    // The index of each imported record is the position of the operator in the list.
    public void storeOperatorsToDatabase() {
        // Any failure is only logged, so it does not stop setupValriniaOperaters or reach its
        // caller.
        try {
            ArrayList<OperatorRecord> operators = new ArrayList<>();
            for (ValriniaOperater valriniaOperater : valriniaOperaters) {
                operators.add(OperatorRecord.imported(operators.size(), valriniaOperater.username, valriniaOperater.taxnum, valriniaOperater.admin));
            }
            OperatorStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(operators);
            Log.d(TAG, "Stored " + operators.size() + " operators in the database");
        } catch (Exception ex) {
            Log.e(TAG, "Storing the operators in the database failed", ex);
        }
    }

    public void fetchSifrantAndStoreToPersistentStorage(IDataAccessor accessor, String pageListing, String typeOfSifrant) throws Exception {


        // Only the first search result is used: it is split on underscores, and its third part
        // holds the page count before a dot. For example, parts A, B and 3.json give pages = 3.
        // Fewer than three parts or a non-number before the dot throws to the caller before
        // anything is cached.
        String ArtikliPages = (String) accessor.Search("", pageListing).get(0);

        List<String> Artikli_page_listing = Arrays.asList(ArtikliPages.split("[_]"));

        String artikliListng = Artikli_page_listing.get(1);

        String artiklistLastPage = Artikli_page_listing.get(2);
        List<String> numberOfPages = Arrays.asList(artiklistLastPage.split("[.]"));
        String stN = numberOfPages.get(0);
        int pages = Integer.parseInt(stN);

        // The page count is cached so the store methods know how many pages to read back; a
        // typeOfSifrant other than artikli or kupci caches nothing here or in the loop.
        if (typeOfSifrant.equals("artikli")) {
            GPersistentArticlesCodeList.SetPages(pages);
        } else if (typeOfSifrant.equals("kupci")) {
            GPersistentBuyersCodeList.SetPages(pages);
        }

        for (int i = 1; i <= pages; i++) {
            Log.d(TAG, "Retrieving page " + i + " out of " + pages);
            // With pageListing P and 3 pages, page 2 is fetched as /P2_3.json.
            String page_name = (pageListing) + (i) + "_" + (pages) + ".json";
            String strLine = page_name;
            String page_name_adjusted = "/" + strLine;
            // A failed download throws out of the loop, so the pages fetched before it stay cached
            // while the database is not touched.
            String contents = accessor.DownloadFile(page_name_adjusted);

            if (typeOfSifrant.equals("artikli")) {
                GPersistentArticlesCodeList.Set(contents, i);
            } else if (typeOfSifrant.equals("kupci")) {
                GPersistentBuyersCodeList.Set(contents, i);
            }

        }
        // The table is filled from the freshly cached pages before the sifrant is built, because
        // the setup methods read the table, not the pages.
        if (typeOfSifrant.equals("artikli")) {
            storeArticlesToDatabase();
            setupSifrantArtiklov();
        } else if (typeOfSifrant.equals("kupci")) {
            storePartnersToDatabase();
            setupSifrantKupcev();
        }
    }

    public void setupSifrantArtiklov() {
        ArticleStore store = ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        // An empty table is filled from the cached pages first, so a start without a download
        // still gets the articles cached earlier.
        if (store.count() == 0) {
            storeArticlesToDatabase();
        }
        List<ArticleRecord> articles = store.getAll();
        if (articles.isEmpty() && Provisioning.imports(ProvisionedItem.ARTICLES)) {
            // With no articles in the table, the sifrant artiklov stays as it was.
            Log.d(TAG, "The articles table is empty, the sifrant artiklov is left as it was");
            return;
        }
        sifrantArtiklov = ArticleRowMapper.toSifrant(articles);
        GGlobals.sifrantArtiklovHeaderRow = sifrantArtiklov.rows.get(0);
        // Fewer data rows than articles means some articles were left out of the sifrant for having no price.
        thereAreArticlesWithNoPrice = sifrantArtiklov.rows.size() - 1 < articles.size();

        // Run after the sifrant is loaded: split off the header row, then append one column each
        //
        DllData.separateHeaderAndDataRowsInSifrantArtiklov();

        DllData.addQuantityColumnToSifrantArtiklov();
        DllData.addCommentColumnToSifrantArtiklov();
        DllData.addDiscountColumnToSifrantArtiklov();

        // Build article lookup maps
        //
        GGlobals.buildArticleLookupMaps();
    }

    /// Writes every article from every page of the persistent cache to the local database.
    public void storeArticlesToDatabase() {
        try {
            // Pages are read from 1 up to the cached count; a page that is missing or empty in the
            // cache is skipped instead of ending the import.
            int pages = GPersistentArticlesCodeList.GetPages();
            ArticleCatalogue catalogue = new ArticleCatalogue();
            for (int page = 1; page <= pages; page++) {
                String pageString = GPersistentArticlesCodeList.Get(page);
                if (pageString == null || pageString.isEmpty()) {
                    continue;
                }
                // A page that is not valid JSON throws, which the catch below logs, so no articles
                // are stored from any page.
                DllData dllPage = GsonProvider.get().fromJson(pageString, DllData.class);
                catalogue.addPage(dllPage);
            }
            if (catalogue.isEmpty()) {
                // An empty import must not throw the stored articles away.
                Log.d(TAG, "Article import produced no rows, the database is left alone");
                return;
            }
            ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(catalogue);
            Log.d(TAG, "Stored " + catalogue.size() + " articles in the database");
        } catch (Exception ex) {
            Log.e(TAG, "Storing the articles in the database failed", ex);
        }
    }

    public void storePartnersToDatabase() {
        try {
            ArrayList<PartnerRecord> partners = new ArrayList<>();
            // Created from the header row of the first non-empty page and reused for every later
            // page.
            PartnerRowMapper mapper = null;
            int pages = GPersistentBuyersCodeList.GetPages();
            for (int page = 1; page <= pages; page++) {
                String pageString = GPersistentBuyersCodeList.Get(page);
                if (pageString == null || pageString.isEmpty()) {
                    continue;
                }
                DllData dllPage = GsonProvider.get().fromJson(pageString, DllData.class);
                if (dllPage == null || dllPage.rows == null || dllPage.rows.isEmpty()) {
                    continue;
                }
                if (mapper == null) {
                    mapper = new PartnerRowMapper(dllPage.rows.get(0));
                }
                // Row 0 of every page is a header and is skipped. The running size of partners
                // numbers the records across pages, so page 2 continues where page 1 ended.
                for (int r = 1; r < dllPage.rows.size(); r++) {
                    partners.add(mapper.toRecord(dllPage.rows.get(r), partners.size()));
                }
            }
            if (partners.isEmpty()) {
                // The same reasoning as for the articles above.
                Log.d(TAG, "Partner import produced no rows, the database is left alone");
                return;
            }
            PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(partners);
            Log.d(TAG, "Stored " + partners.size() + " partners in the database");
        } catch (Exception ex) {
            Log.e(TAG, "Storing the partners in the database failed", ex);
        }
    }

    public void setupSifrantKupcev() {
        // When the partners table is empty, fill it from the persistent cache first.
        PartnerStore store = PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        if (store.count() == 0) {
            storePartnersToDatabase();
        }
        List<PartnerRecord> partners = store.getAll();
        if (partners.isEmpty()) {
            Log.d(TAG, "The partners table is empty, the sifrant kupcev holds only its header");
        }
        // Built even from an empty list, and its row 0 is then taken as the header row.
        sifrantKupcev = PartnerRowMapper.toSifrant(partners);
        GGlobals.sifrantKupcevHeaderRow = sifrantKupcev.rows.get(0);
    }

}
