/*
 * Wraps one process-wide DocumentNumberCounter for type "dobavnica": Get reads the next number,
 * Next advances it, Set overrides it.
 */
package si.valrinia.POS_local.data.persistent;

public class GPersistentDobavnicaNumber {

    private static final DocumentNumberCounter counter =
            new DocumentNumberCounter("dobavnica");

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
