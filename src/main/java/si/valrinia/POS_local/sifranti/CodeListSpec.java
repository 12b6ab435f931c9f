package si.valrinia.POS_local.sifranti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes how the rows of one CODE-type list of values are rendered: a title,
 * an optional value beside it and detail lines below.
 *
 * Columns are matched by their name prefix. Values that come out empty are left
 * out together with the separator in front of them; a detail line with nothing
 * left in it is not shown at all.
 */
public class CodeListSpec {

    /**
     * The default joiner is a middle dot with a space on either side.
     */
    public static final String DOT_SEPARATOR = " \u00b7 ";

    /** One value of a detail line — including the separator in front of it. */
    public static class Segment {
        /**
         * A prefix that matches no column yields "", which is dropped like any empty value.
         */
        public final String columnPrefix;
        public final String suffix;
        /**
         * Never printed before the first non-empty value of a line, and never used for the
         * trailing value.
         */
        public final String joinerBefore;

        /**
         * @param columnPrefix  Prefix of the column name to look for.
         * @param suffix        Printed directly after the value.
         * @param joinerBefore  Printed before this value — only if the whole line
         *                      already has something in front of it.
         */
        public Segment(String columnPrefix, String suffix, String joinerBefore) {
            this.columnPrefix = columnPrefix;
            this.suffix = suffix;
            this.joinerBefore = joinerBefore;
        }

        /** No suffix; separated from the previous value by {@link #DOT_SEPARATOR}. */
        public Segment(String columnPrefix) {
            this(columnPrefix, "", DOT_SEPARATOR);
        }
    }

    /** Column shown as the row's title. */
    public final String titleColumn;

    /** Right-hand side of the row's top line, or null when nothing trails the title. */
    public final Segment trailing;

    /** All detail lines, top to bottom. */
    public final List<List<Segment>> detailLines;

    /**
     * The lists are kept as given, not copied; holders size themselves from detailLines when they
     * are created.
     */
    public CodeListSpec(String titleColumn, Segment trailing, List<List<Segment>> detailLines) {
        this.titleColumn = titleColumn;
        this.trailing = trailing;
        this.detailLines = detailLines;
    }

    @SafeVarargs
    public static List<List<Segment>> lines(List<Segment>... detailLines) {
        return new ArrayList<>(Arrays.asList(detailLines));
    }

    /**
     * Returns a fixed-size list backed by the arguments, so add and remove throw
     * UnsupportedOperationException.
     */
    public static List<Segment> line(Segment... segments) {
        return Arrays.asList(segments);
    }
}
