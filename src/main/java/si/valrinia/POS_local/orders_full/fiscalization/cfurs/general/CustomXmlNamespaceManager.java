/*
 * Keeps a prefix-to-URI map for one DOM document and uses it to create and search namespaced
 * elements. addNamespace must register a prefix before createElement or getElementsByTagNameNS
 * uses it. The whole map can also be read back, and the SOAP envelope uses it to declare every
 * entry.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.general;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps the FURS message prefixes to their namespaces and makes prefixed elements in one document.
 */
public class CustomXmlNamespaceManager {

    private final Document document;
    /**
     * This is a HashMap, so its iteration order is unspecified. Adding the same prefix again
     * replaces its URI.
     */
    private final Map<String, String> namespaces = new HashMap<>();

    public CustomXmlNamespaceManager(Document document) {
        this.document = document;
    }

    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public String lookupNamespace(String prefix) {
        return namespaces.get(prefix);
    }

    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    public Element createElement(String prefix, String localName) {
        // An unregistered prefix looks up null. DOM createElementNS rejects a prefixed name with a
        // null namespace, so every prefix used here has to be added first.
        return document.createElementNS(lookupNamespace(prefix), prefix + ":" + localName);
    }

    public NodeList getElementsByTagNameNS(String prefix, String localName) {
        return document.getElementsByTagNameNS(lookupNamespace(prefix), localName);
    }
}
