package si.valrinia.POS_local.data.persistent;

public class GPersistentInvoiceNumber {

    private static final DocumentNumberCounter counter =
            new DocumentNumberCounter("racun");

    /**
     * The number the next racun receives; this counter is separate from the dobavnica one.
     */
    public static Integer Get() {
        return counter.get();
    }

    public static void Next() {
        counter.next();
    }

    public static void Set(final int number) {
        counter.set(number);
    }
}
