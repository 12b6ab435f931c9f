package si.valrinia.POS_local.orders_full.fiscalization.cfurs.general;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A FURS request part that writes itself as a "fu:" element.
 */
public interface IFurs_Base {

    Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace);

    Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace, String rootName);
}
