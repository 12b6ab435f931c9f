package si.valrinia.POS_local.data.persistent;

import java.util.Calendar;

import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * The shared core of the document-number counters.
 * <p>
 * A counter holds the NEXT number to hand out. It is kept in memory only:
 * {@link #get()} initializes it (on first use, or when the year changes) from
 * the last number stored in the database, {@link #next()} advances it, and
 * {@link #set(int)} overrides it for the current year.</p>
 */
class DocumentNumberCounter {

    /**
     * Marks a counter not yet read from the database.
     */
    private static final int UNSET = Integer.MIN_VALUE;
    private static final Source DATABASE = new Source() {
        @Override
        public int lastNumber(final String documentType) {
            return OrderStore.Factory.getStore(null).lastNumber(documentType);
        }

        @Override
        public int currentYear() {
            return Calendar.getInstance().get(Calendar.YEAR);
        }
    };

    interface Source {

        int lastNumber(String documentType);

        int currentYear();
    }

    private final String documentType;

    private final Source source;

    private int number = UNSET;

    private int cachedYear;

    DocumentNumberCounter(final String documentType) {
        this(documentType, DATABASE);
    }

    /**
     * A Source other than the database lets the year and the stored last number be supplied
     * directly.
     */
    DocumentNumberCounter(final String documentType, final Source source) {
        this.documentType = documentType;
        this.source = source;
    }

    synchronized int get() {
        init();
        return number;
    }

    synchronized void next() {
        // An uninitialized or year-stale counter is loaded instead of incremented, so the first
        // number is never skipped.
        if (number == UNSET || source.currentYear() != cachedYear) {
            init();
        } else {
            number++;
        }
    }

    synchronized void set(final int value) {
        // The override holds until the year changes, when the database is read again.
        number = value;
        cachedYear = source.currentYear();
    }

    private void init() {
        final int year = source.currentYear();
        if (number != UNSET && year == cachedYear) {
            return;
        }
        final int last = source.lastNumber(documentType);
        // Stored last 41 gives 42; zero or negative gives 1.
        number = last > 0 ? last + 1 : 1;
        cachedYear = year;
    }
}
