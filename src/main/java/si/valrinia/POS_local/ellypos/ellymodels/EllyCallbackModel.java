package si.valrinia.POS_local.ellypos.ellymodels;

/**
 * Where the gateway would report back by itself. Payments here are polled, so none is set.
 */
public class EllyCallbackModel {
}
