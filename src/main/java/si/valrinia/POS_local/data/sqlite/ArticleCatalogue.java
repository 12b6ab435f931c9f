package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The paged article download assembled into one catalogue. Pages are
 * added in the order they arrive and the catalogue simply grows. Row 0
 * of every page is a header row; the first page's header decides the
 * column mapping for all pages.
 */
public class ArticleCatalogue {
    private Row header;
    private ArticleRowMapper mapper;
    private final List<ArticleRecord> articles = new ArrayList<>();

    /**
     * Folds one downloaded page into the catalogue. Ignores null pages and
     * pages without rows.
     *
     * @param page the page to add.
     */
    public void addPage(DllData page) {
        if (page == null || page.rows == null || page.rows.isEmpty()) {
            return;
        }

        // Only the first non-empty page sets the header and mapping. Row 0 of later pages is
        // skipped without being compared, so all pages must share the first page's column layout.
        if (header == null) {
            header = page.rows.get(0);
            mapper = new ArticleRowMapper(header);
        }

        // Starts at 1 to skip each page's header row. The ord is the running catalogue size, so
        // numbering continues across pages: two data rows on page one give 0 and 1, and page two
        // starts at 2.
        for (int i = 1; i < page.rows.size(); i++) {
            articles.add(mapper.toRecord(page.rows.get(i), articles.size()));
        }
    }

    /**
     * @return true when no data rows were downloaded.
     */
    public boolean isEmpty() {
        return articles.isEmpty();
    }

    /**
     * @return the number of downloaded articles.
     */
    public int size() {
        return articles.size();
    }

    /**
     * @return the downloaded articles, in download order.
     */
    public List<ArticleRecord> getArticles() {
        // This is the backing list itself, so changes made by a caller change the catalogue.
        return articles;
    }

    /**
     * @return the header row of the first page (null when nothing was
     * downloaded).
     */
    public Row getHeader() {
        return header;
    }
}
