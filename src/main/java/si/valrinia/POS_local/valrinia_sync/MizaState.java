/*
 * Gson target for Valrinia's table-state file. openTableNumbers collects the number of each listed
 * table into a set. It skips null entries and copes with a null list, so a file without tables
 * yields an empty set, and a table listed twice counts once.
 */
package si.valrinia.POS_local.valrinia_sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Valrinia's table state as read from the JSON file. Every table listed in it counts as open.
 */
public class MizaState {

    @SerializedName("ReadAt") public String readAt = "";
    @SerializedName("Database") public String database = "";
    @SerializedName("Tables") public List<MizaTable> tables = new ArrayList<>();

    public Set<Integer> openTableNumbers() {
        Set<Integer> numbers = new HashSet<>();
        if (tables == null) {
            return numbers;
        }
        for (MizaTable table : tables) {
            if (table != null) {
                numbers.add(table.tableNumber);
            }
        }
        return numbers;
    }

    /**
     * A table object's lines and total are ignored by openTableNumbers, which reads only
     * tableNumber.
     */
    public static class MizaTable {
        @SerializedName("TableNumber") public int tableNumber;
        @SerializedName("TotalCents") public long totalCents;
        @SerializedName("Lines") public List<MizaLine> lines = new ArrayList<>();
    }

    /**
     * MizaLineKey builds its key from articleCode, unitPriceCents, discountPct and comment. The
     * other fields are not part of it.
     */
    public static class MizaLine {
        @SerializedName("ArticleCode") public String articleCode = "";
        @SerializedName("Name") public String name = "";
        @SerializedName("Quantity") public double quantity;
        @SerializedName("UnitPriceCents") public long unitPriceCents;
        @SerializedName("DiscountPct") public double discountPct;
        @SerializedName("LineTotalCents") public long lineTotalCents;
        @SerializedName("Unit") public String unit = "";
        @SerializedName("Comment") public String comment = "";
        @SerializedName("Source") public String source = "";
    }
}
