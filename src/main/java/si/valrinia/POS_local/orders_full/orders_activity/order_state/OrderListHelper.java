/*
 * Finds column positions in a header row by exact title, prefix or suffix, and reads or writes a
 * row's value at that position. Each lookup scans from the left, returns the first match and gives
 * -1 when nothing matches.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderListHelper {

    public static int parseColumnIndex(Row headerRow, String columnName) {
        for (int i = 0; i < headerRow.columns.size(); i++) {
            if (headerRow.columns.get(i).getValue().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A prefix such as "Cena" matches the first title that begins with it, e.g. "Cena z davkom".
     */
    public static int parseColumnIndex_StartsWith(Row headerRow, String columnName) {
        for (int i = 0; i < headerRow.columns.size(); i++) {
            if (headerRow.columns.get(i).getValue().startsWith(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public static int parseColumnIndex_EndsWith(Row headerRow, String columnName) {
        for (int i = 0; i < headerRow.columns.size(); i++) {
            if (headerRow.columns.get(i).getValue().endsWith(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When no header title matches, the index is -1 and columns.get throws
     * IndexOutOfBoundsException. This holds for every getter and setter below.
     */
    public static String GetValue_ByColumnName(Row row, Row header, String columnName) {
        String tmp = row.columns.get(OrderListHelper.parseColumnIndex(header, columnName)).getValue();
        return tmp;
    }

    public static String GetValue_ByColumnNamePrefix(Row row, Row header, String columnName) {
        String tmp = row.columns.get(OrderListHelper.parseColumnIndex_StartsWith(header, columnName)).getValue();
        return tmp;
    }

    /**
     * Writes into the row's own Column object at the first position whose title starts with
     * columnName.
     */
    public static void SetValue_ByColumnNamePrefix(Row row, Row header, String columnName, String value) {
        row.columns.get(OrderListHelper.parseColumnIndex_StartsWith(header, columnName)).setValue(value);
    }

    public static String GetValue_ByColumnNamePostfix(Row row, Row header, String columnName) {
        String tmp = row.columns.get(OrderListHelper.parseColumnIndex_EndsWith(header, columnName)).getValue();
        return tmp;
    }
}
