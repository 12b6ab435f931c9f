package si.valrinia.POS_local.printing.printer;

/**
 * The base of the responses Gson reads from a document service (DllPOSInvoiceResponse carries the
 * invoice and its own error message).
 */
public class DllBaseResponse {
}
