/*
 * Declares the article catalogue operations: bulk replacement and import, single-row edits,
 * override clearing, lookups by code, barcode or id, paged search and counts. The static Factory
 * is the way to get an instance.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;

/**
 * The article catalogue: rows downloaded from Valrinia, local edits over them and local articles.
 */
public interface ArticleStore {

    class Factory {
        /**
         * Builds a new ArticleStoreSql on every call; a null context falls back to
         * GGlobals.APPLICATION_CONTEXT.
         */
        public static ArticleStore getStore(Context context) {
            return new ArticleStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    void replaceAll(ArticleCatalogue catalogue);
    long insert(ArticleRecord article);
    void importArticles(List<ArticleRecord> added, List<ArticleRecord> changed);
    void update(ArticleRecord article);
    void delete(long id);
    void clearOverrides(long id);
    List<String> distinctTaxRates();
    List<String> distinctUnits();
    List<String> suppressedCodes();
    void deleteAll();
    void deleteImported();
    int count();
    int countImported();
    ArticleRecord getByCode(String code);
    ArticleRecord getByBarcode(String barcode);
    ArticleRecord getById(long id);
    List<ArticleRecord> getAll();
    List<ArticleRecord> search(String query, int limit, int offset);
    String getImportedAt();
}
