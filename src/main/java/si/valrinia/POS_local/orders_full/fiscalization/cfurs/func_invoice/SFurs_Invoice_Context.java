/*
 * Bundles the texts of one invoice exchange with the parsed response in an immutable holder, so
 * the raw request and reply stay alongside the parsed result.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;

/**
 * One invoice exchange: the signed request and raw response texts and the parsed response.
 */
public class SFurs_Invoice_Context {
    /**
     * Stored as given with no check, so any of the three may be null if the caller passes null.
     */
    private final String originalXmlRequest;
    private final String originalXmlResponse;
    private final SFurs_InvoiceResponse response;

    public SFurs_Invoice_Context(String originalXmlRequest, String originalXmlResponse, SFurs_InvoiceResponse response) {
        this.originalXmlRequest = originalXmlRequest;
        this.originalXmlResponse = originalXmlResponse;
        this.response = response;
    }

    public String getOriginalXmlRequest() {
        return originalXmlRequest;
    }

    public String getOriginalXmlResponse() {
        return originalXmlResponse;
    }

    public SFurs_InvoiceResponse getResponse() {
        return response;
    }
}
