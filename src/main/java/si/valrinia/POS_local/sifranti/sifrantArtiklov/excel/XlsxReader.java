package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the first sheet of an .xlsx workbook with the JDK's zip and XML parsers. A stream that is
 * not an .xlsx throws an exception without a message.
 */
public final class XlsxReader {

    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private XlsxReader() {
    }

    public static List<XlsxRow> readFirstSheet(InputStream in) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        try {
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = zip.read(buffer)) > 0) bytes.write(buffer, 0, n);
                parts.put(stripSlash(entry.getName()), bytes.toByteArray());
            }
        } catch (java.util.zip.ZipException notZip) {
            throw new Exception();
        }
        if (!parts.containsKey("xl/workbook.xml")) throw new Exception();

        String sheetPath = firstSheetPath(parts);
        byte[] sheet = parts.get(sheetPath);
        if (sheet == null) throw new Exception();
        List<String> shared = sharedStrings(parts.get("xl/sharedStrings.xml"));
        return rows(parse(sheet), shared);
    }

    private static String firstSheetPath(Map<String, byte[]> parts) throws Exception {
        Element sheet = first(parse(parts.get("xl/workbook.xml")).getDocumentElement(), "sheet");
        String relId = sheet == null ? null : sheet.getAttributeNS(REL_NS, "id");
        byte[] rels = parts.get("xl/_rels/workbook.xml.rels");
        if (relId != null && !relId.isEmpty() && rels != null) {
            NodeList list = parse(rels).getElementsByTagNameNS("*", "Relationship");
            for (int i = 0; i < list.getLength(); i++) {
                Element rel = (Element) list.item(i);
                if (!relId.equals(rel.getAttribute("Id"))) continue;
                String target = rel.getAttribute("Target");
                return target.startsWith("/") ? stripSlash(target) : "xl/" + target;
            }
        }
        return "xl/worksheets/sheet1.xml";
    }

    private static List<String> sharedStrings(byte[] xml) throws Exception {
        List<String> strings = new ArrayList<>();
        if (xml == null) return strings;
        NodeList items = parse(xml).getElementsByTagNameNS("*", "si");
        for (int i = 0; i < items.getLength(); i++) strings.add(text((Element) items.item(i)));
        return strings;
    }

    private static List<XlsxRow> rows(Document sheet, List<String> shared) {
        List<XlsxRow> rows = new ArrayList<>();
        NodeList rowNodes = sheet.getElementsByTagNameNS("*", "row");
        int lastNumber = 0;
        for (int i = 0; i < rowNodes.getLength(); i++) {
            Element row = (Element) rowNodes.item(i);
            int number = row.hasAttribute("r") ? Integer.parseInt(row.getAttribute("r")) : lastNumber + 1;
            lastNumber = number;
            List<XlsxRow.Cell> cells = new ArrayList<>();
            for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !"c".equals(n.getLocalName())) continue;
                Element c = (Element) n;
                int column = c.hasAttribute("r") ? columnIndex(c.getAttribute("r")) : cells.size();
                while (cells.size() < column) cells.add(new XlsxRow.Cell("", false));
                XlsxRow.Cell cell = cell(c, shared);
                if (column < cells.size()) cells.set(column, cell); else cells.add(cell);
            }
            rows.add(new XlsxRow(number, cells));
        }
        return rows;
    }

    private static XlsxRow.Cell cell(Element c, List<String> shared) {
        String type = c.getAttribute("t");
        Element v = first(c, "v");
        String value = v == null ? "" : v.getTextContent();
        switch (type) {
            case "s":
                try {
                    int index = Integer.parseInt(value.trim());
                    return new XlsxRow.Cell(index < shared.size() ? shared.get(index) : "", false);
                } catch (NumberFormatException e) {
                    return new XlsxRow.Cell("", false);
                }
            case "inlineStr":
                Element is = first(c, "is");
                return new XlsxRow.Cell(is == null ? value : text(is), false);
            case "b":
                return new XlsxRow.Cell("1".equals(value.trim()) ? "TRUE" : "FALSE", false);
            case "str":
            case "e":
                return new XlsxRow.Cell(value, false);
            default:
                if (value.isEmpty()) return new XlsxRow.Cell("", false);
                return new XlsxRow.Cell(plain(value.trim()), true);
        }
    }

    /** "1.2345E+12" becomes "1234500000000"; other numbers stay as Excel wrote them. */
    static String plain(String number) {
        if (number.indexOf('E') < 0 && number.indexOf('e') < 0) return number;
        try {
            return new BigDecimal(number).toPlainString();
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** "C5" → 2. */
    static int columnIndex(String ref) {
        int index = 0;
        for (int i = 0; i < ref.length(); i++) {
            char ch = Character.toUpperCase(ref.charAt(i));
            if (ch < 'A' || ch > 'Z') break;
            index = index * 26 + (ch - 'A' + 1);
        }
        return Math.max(0, index - 1);
    }

    /** The text of every t element below, phonetic runs (rPh) left out. */
    private static String text(Element parent) {
        StringBuilder s = new StringBuilder();
        NodeList ts = parent.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < ts.getLength(); i++) {
            Node t = ts.item(i);
            if (t.getParentNode() != null && "rPh".equals(t.getParentNode().getLocalName())) continue;
            s.append(t.getTextContent());
        }
        return s.toString();
    }

    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException unknown) {
            // Android's own parser knows only its two features and throws for any other.
        }
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String stripSlash(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
