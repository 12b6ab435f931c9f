/*
 * Pairs two slips, one under the name original and one under copy, set together in the constructor
 * and replaceable later through setters; either may be null.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

public class EllySlipDataModel {

    private EllySlipModel original;

    private EllySlipModel copy;

    /**
     * There is no no-argument constructor, so both slips must be given, even if as null.
     */
    public EllySlipDataModel(EllySlipModel original, EllySlipModel copy) {
        this.setOriginal(original);
        this.setCopy(copy);
    }

    public EllySlipModel getOriginal() {
        return original;
    }

    public void setOriginal(EllySlipModel original) {
        this.original = original;
    }

    public EllySlipModel getCopy() {
        return copy;
    }

    public void setCopy(EllySlipModel copy) {
        this.copy = copy;
    }
}
