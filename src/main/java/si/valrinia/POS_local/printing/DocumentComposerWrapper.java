/*
 * Reads the persisted invoice header and footer maps when constructed, then frames given content
 * with them through DocumentComposer, refusing with an IllegalStateException when no header is
 * stored.
 */
package si.valrinia.POS_local.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.data.persistent.PersistentMap;

public class DocumentComposerWrapper {
    public static final String PERSIST_INVOICE_HEADER = "persistInvoiceHeaderContent";
    public static final String PERSIST_INVOICE_FOOTER = "persistInvoiceFooterContent";

    private Map<String,String> headerData;
    private Map<String,String> footerData;

    /**
     * The maps are read only here, so later edits need a new instance.
     */
    public DocumentComposerWrapper() {
        headerData = PersistentMap.Get(PERSIST_INVOICE_HEADER);
        footerData = PersistentMap.Get(PERSIST_INVOICE_FOOTER);
    }

    public ArrayList<String> compose(List<String> content){
        // An empty header map counts as missing; ADocumentRenderer shows this message as a
        // warning.
        if(headerData == null || headerData.size() == 0)
            throw new IllegalStateException("Manjka glava računa. Vpišite podatke glave računa!");
        else {
            DocumentComposer dc = new DocumentComposer(headerData, footerData);
            return (ArrayList<String>) dc.compose(content);
        }
    }
}
