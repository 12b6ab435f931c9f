package si.valrinia.POS_local.ellypos.ellymodels;

/**
 * One article line of a payment request. Payments are started with an empty item list.
 */
public class EllyItemModel {
}
