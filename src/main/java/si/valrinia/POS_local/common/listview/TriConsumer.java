package si.valrinia.POS_local.common.listview;

/** A consumer of three values. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
