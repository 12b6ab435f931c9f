package si.valrinia.POS_local.data.persistent;

/**
 * The downloaded articles sifrant pages (DllData JSON), one per page number from 1, and their count.
 * A page never stored reads as "".
 */
public class GPersistentArticlesCodeList {

    public static final String PREF = "PREF_ARTICLES_CODE_LIST";
    private static final String PAGES = "PAGES";

    synchronized public static void SetPages(int pages) {
        GPersistentString.Set(PREF, PAGES, String.valueOf(pages));
    }

    synchronized public static int GetPages() {
        String pages = GPersistentString.Get(PREF, PAGES);
        try {
            return pages.isEmpty() ? 0 : Integer.parseInt(pages);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    synchronized public static void Set(String pageJson, int page) {
        GPersistentString.Set(PREF, "PAGE_" + page, pageJson);
    }

    synchronized public static String Get(int page) {
        return GPersistentString.Get(PREF, "PAGE_" + page);
    }

}
