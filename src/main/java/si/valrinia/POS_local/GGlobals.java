/*
 * Process-wide static state and helpers shared across the app: the application context, the
 * production and fiscalization flags set at startup, the logged-in operator, colors and rounded
 * button backgrounds, the selected buyer, and article lookup. Buyer selection keeps buyerName,
 * buyerSetIndex and the table cursor's partner in step, indexing into
 * EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows. Article lookup needs
 * buildArticleLookupMaps to run after sifrantArtiklovHeaderRow and the article data rows are
 * loaded. barkodaToRow and articleExists then search the barcode map before the code map.
 */
package si.valrinia.POS_local;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.StoreOrder_TableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.StoreTableColors_TableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class GGlobals
{
    public static boolean IS_PRODUCTION = false;

    public static String buyerName;
    /**
     * Set by BaseApp.onCreate; null before that.
     */
    public static Context APPLICATION_CONTEXT = null;
    public static Row sifrantArtiklovHeaderRow = null;
    public static Row sifrantKupcevHeaderRow = null;
    /** Article lookup maps keyed by barcode and by article code. */
    public static HashMap<String, Row> articleByBarkoda = null;
    public static HashMap<String, Row> articleBySifra = null;
    public static int scaningSpeed = 3000;
    public static String deviceModel = Build.MODEL;

    public static boolean useFiscallization = true;

    public static ValriniaOperater vpisaniOperater;

    public static final String BROADCAST_FINISH_PRINTING = "si.valrinia.printSuccessful";
    public static final String FINISH_PRINTING_EXTRA = "FINISH_PRINTING_EXTRA";

    /**
     * Colors are parsed once when the class loads and are reused by the drawable builders below.
     */
    public static int BLUE = Color.parseColor("#10279E");
    public static int LIGHTBLUE = Color.parseColor("#08709E");
    public static int RED = Color.parseColor("#B90A15");
    public static int WHITESTROKE = Color.parseColor("#D1D7FA");
    public static int NEARLYWHITE = Color.parseColor("#f4f4f7");
    public static  int PURPLEBADGE = Color.parseColor("#E8EBFD");


    /**
     * Each drawable builder returns a new GradientDrawable, so a caller can change one without
     * affecting the others. These use a corner radius of 10; the context-based ones below use 4
     * and resource colors.
     */
    public static GradientDrawable getBluebuttonDrawable(){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(10);
        x.setColor(BLUE);
        return x;
    }
    public static GradientDrawable getWhitebuttonDrawable(){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(10);
        x.setColor(Color.WHITE);
        x.setStroke(1, WHITESTROKE);
        return x;
    }
    public static GradientDrawable getRedbuttonDrawable(){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(10);
        x.setColor(RED);
        return x;
    }
    public static GradientDrawable getTealbuttonDrawable(){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(10);
        x.setColor(LIGHTBLUE);
        return x;
    }
    /**
     * Index into sifrantKupcev.rows of the selected buyer, or -1 when none is selected.
     */
    public static int buyerSetIndex = -1;
    public static GradientDrawable getWhitebackBlueStroke(Context context){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(4);
        x.setColor(ContextCompat.getColor(context,R.color.white));
        x.setStroke(2,ContextCompat.getColor(context,R.color.tina_blue));
        return x;
    }
    public static GradientDrawable getPurplebackBlueStroke(Context context){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(4);
        x.setColor(Color.parseColor("#D1D7FA"));
        x.setStroke(2,ContextCompat.getColor(context,R.color.tina_blue));
        return x;
    }
    public static GradientDrawable getWhiteback(Context context){
        GradientDrawable x = new GradientDrawable();
        x.setCornerRadius(4);
        x.setColor(ContextCompat.getColor(context,R.color.white));
        return x;
    }
    /**
     * Returns null when no buyer is selected, otherwise the row at buyerSetIndex in the current
     * customer list.
     */
    public static Row kupec(){
        if(buyerSetIndex ==-1){
            return null;
        }else{
            return EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows.get(buyerSetIndex);
        }
    }
    /**
     * Clears all three pieces of buyer state together, so kupec() and the cursor's partner agree.
     */
    public static void SetBuyerNull(ITableCursor tableCursor){
        tableCursor.setPartner(null);
        GGlobals.buyerName = "";
        GGlobals.buyerSetIndex=-1;
    }
    /**
     * Takes the buyer's id from column 0 and the name from column 1 of the chosen row. The index
     * is not range-checked here, so an out-of-range index throws from ArrayList.get.
     */
    public static void SetBuyer(ITableCursor tableCursor,int index){
        Row r = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows.get(index);
        String id=r.columns.get(0).getValue();
        buyerName=r.columns.get(1).getValue();
        buyerSetIndex=index;
        tableCursor.setPartner(new Partner(buyerName, id, index, r));
    }

    /** Resolves a partner Šifra from the imported sifrant (by column 0, trimmed). */
    public static Row partnerRowBySifra(String sifra) {
        if (sifra == null || sifra.trim().isEmpty()) return null;
        if (EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows == null)
            return null;
        String key = sifra.trim();
        ArrayList<Row> rows = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        // index 0 is the header row — skip it
        for (int i = 1; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r == null || r.columns == null || r.columns.isEmpty()) continue;
            if (key.equals(r.columns.get(0).getValue().trim())) return r;
        }
        return null;
    }

    /**
     * Wraps the order cursor in StoreTableColors_TableCursor; this overload opens the table stored
     * by GPersistentCurrentTable, while the other takes mizaId directly.
     */
    public static ITableCursor tableCursorFactoryCreate() throws Exception
    {
        ITableCursor itc= new StoreTableColors_TableCursor(new StoreOrder_TableCursor(GPersistentCurrentTable.Get()));
        return itc;
    }

    public static ITableCursor tableCursorFactoryCreate(int mizaId) throws Exception
    {
        ITableCursor itc= new StoreTableColors_TableCursor(new StoreOrder_TableCursor(mizaId));
        return itc;
    }

    /** Builds the article lookup maps from the item master. */
    public static void buildArticleLookupMaps() {
        articleByBarkoda = new HashMap<>();
        articleBySifra = new HashMap<>();
        int bcIdx = -1;
        int slIdx = -1;
        for (int i = 0; i < sifrantArtiklovHeaderRow.columns.size(); i++) {
            String val = sifrantArtiklovHeaderRow.columns.get(i).getValue();
            if (val.equals("Barkoda")) {
                bcIdx = i;
            } else if (val.equals("Šifra artikla")) {
                slIdx = i;
            }
        }
        for (Row r : EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows) {
            if (bcIdx >= 0 && bcIdx < r.columns.size()) {
                String v = r.columns.get(bcIdx).getValue().trim();
                if (!v.isEmpty()) articleByBarkoda.put(v, r);
            }
            if (slIdx >= 0 && slIdx < r.columns.size()) {
                String v = r.columns.get(slIdx).getValue().trim();
                if (!v.isEmpty()) articleBySifra.put(v, r);
            }
        }
    }

    /**
     * True once buildArticleLookupMaps has run, even if both maps ended up empty.
     */
    public static boolean articleLookupReady() {
        return articleByBarkoda != null || articleBySifra != null;
    }

    /** Checks whether an article with the given barcode or code exists. */
    public static boolean articleExists(String code) {
        // Null is tolerated here, unlike barkodaToRow, which throws for null.
        String key = (code == null) ? "" : code.trim();
        return findArticle(key) != null;
    }

    /**
     * A key present in both maps resolves to its barcode match.
     */
    private static Row findArticle(String key) {
        Row r = null;
        if (articleByBarkoda != null) r = articleByBarkoda.get(key);
        if (r == null && articleBySifra != null) r = articleBySifra.get(key);
        return r;
    }

    /**
     * Throws with a user-facing message when nothing is selected, when the maps are not built, or
     * when the trimmed code matches no barcode or article code. Otherwise it returns r.deepCopy()
     * rather than the shared map entry.
     */
    public static Row barkodaToRow(String selectedItemCode) {
        if (selectedItemCode == null) {
            throw new RuntimeException("Artikel ni izbran!");
        }
        if (!articleLookupReady()) {
            throw new RuntimeException("Šifrant artiklov še ni naložen!");
        }
        String key = selectedItemCode.trim();
        Row r = findArticle(key);
        if (r == null) {
            throw new RuntimeException("Artikla " + key + " ni v šifrantu artiklov!");
        }
        return r.deepCopy();
    }

    /**
     * Treats the input as a number with dots as thousands separators and a comma as the decimal
     * mark. For example, "1.234,56" loses its dots to give "1234,56", then the comma becomes a
     * dot, giving 1234.56. An empty string yields zero; any other non-numeric text makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    public static BigDecimal parseItemPrice(String itemPriceString) {
        String replacementString = Matcher.quoteReplacement("");
        String searchString = Pattern.quote(".");
        String itemPriceStringEdited = itemPriceString.replaceAll(searchString, replacementString).replace(',', '.');
        BigDecimal itemPrice = new BigDecimal(0);
        if(!itemPriceStringEdited.equals("")) {
            itemPrice = new BigDecimal(itemPriceStringEdited);
        }
        return itemPrice;
    }
}
