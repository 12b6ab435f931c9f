package si.valrinia.POS_local.printing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Creates document head and footer from provided fields. Centering is marked with {C{C{...}C}C}.
 */
class DocumentComposer {
    private Map<String,String> companyHeaderLines;
    private Map<String,String> footerLines;

    /**
     * @param companyHeaderLines are configuration fields with the keys
     * "Ime podjetja", "Naslov", "Poštna številka", "Mesto" and, optionally, "Dodatno (PE)".
     * @param footerLines are configuration fields with the keys "Vrstica 1" to "Vrstica 7";
     * empty values are skipped.
     * */
    public DocumentComposer(Map<String,String> companyHeaderLines, Map<String,String> footerLines) {
        this.companyHeaderLines = companyHeaderLines;
        this.footerLines = footerLines;
    }

    // These lines contain '{' and '}' for centering.
    public ArrayList<String> compose(List<String> content){
        // The head comes first, then the content, then the footer.
        ArrayList<String> result= new ArrayList<>();
        addCompanyHeader(result);
        result.addAll(content);
        addStaticFooter(result);
        return result;
    }

    /**
     * Adds the header lines in this order:
     * company name
     * address
     * postal code and city
     * Dodatno (optional)
     * */
    private void addCompanyHeader(List<String> result){
        List<String> keysInOrder = Arrays.asList("Ime podjetja", "Naslov", "Poštna številka", "Mesto");

        // A null header is not checked here and would fail below. DocumentComposerWrapper rejects
        // null and empty headers before this.
        if(companyHeaderLines != null) {
            for (String key : keysInOrder) {
                // A missing required key is an IllegalArgumentException, not
                // IllegalStateException. ADocumentRenderer.refresh therefore shows it as an error,
                // not a warning.
                if (!companyHeaderLines.containsKey(key) || companyHeaderLines.get(key) == null) {
                    throw new IllegalArgumentException("The key '" + key + "' is missing or its value is null.");
                }
            }
        }
        processAndAdd(result, companyHeaderLines.get("Ime podjetja"));

        processAndAdd(result, companyHeaderLines.get("Naslov"));
        // Postal code and city share one line. For example, "1000" and "Ljubljana" give "1000
        // Ljubljana".
        processAndAdd(result, companyHeaderLines.get("Poštna številka") + " " + companyHeaderLines.get("Mesto"));

        // Dodatno — OPTIONAL, read from the same key the head dialog writes
        // (see ADocumentRenderer).
        String dodatno = companyHeaderLines.get(ADocumentRenderer.HEADER_FIELD_DODATNO);
        // A whitespace-only Dodatno is skipped, unlike the required fields.
        if (dodatno != null && !dodatno.trim().isEmpty()) {
            processAndAdd(result, dodatno);
        }

    }
    /**
     * Splits by newline characters and adds each part as a separate element to a list.
     * This is specifically for string elements that may contain newline characters (\n).
     *
     * @param result The ArrayList to which the processed parts will be added.
     * @param value The string to process and split.
     */
    private static void processAndAdd(List<String> result, String value) {
        // Split the string by newline characters
        if (value.contains("\n")) {
            // split drops trailing empty parts, so "A\n" adds only "A". "A\n\nB" keeps an empty
            // centred line between them.
            String[] splitLines = value.split("\n");
            // Add each part as a separate element to the ArrayList
            for (String splitLine : splitLines) {
                result.add("{C{C{"+ splitLine+"}C}C}");
            }
        } else {
            result.add("{C{C{"+ value+"}C}C}");
        }
    }

    /**
     * Adds the non-empty footer lines, then the current time and the software line.
     *
     * @example
     * {C{C{Vrstica 1 noge računa}C}C},
     * {C{C{Vrstica 2 noge računa}C}C},
     * {C{C{dd.mm.yyyy HH:mm:ss}C}C},
     * {C{C{software by: www.pos-vendor.example}C}C},
     * */
    private void addStaticFooter(List<String> result) {
        List<String> keysInOrder = Arrays.asList("Vrstica 1", "Vrstica 2", "Vrstica 3", "Vrstica 4", "Vrstica 5", "Vrstica 6", "Vrstica 7");
        // Simple explicit checks
        if(footerLines != null) {
            for (String key : keysInOrder) {
                // Non-null check
                if (footerLines.containsKey(key) && footerLines.get(key) != null) {
                    // Only an exactly empty value is skipped: a line of spaces is still printed.
                    // Newlines in footer lines are not split.
                    if (! (footerLines.get(key).equals(""))) {
                        // Add to built document
                        result.add("{C{C{" + footerLines.get(key) + "}C}C}");
                    }
                }
            }
        }
        // Current time and the software line end every document
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currentDateTime = sdf.format(new Date());
        result.add("{C{C{" + currentDateTime + "}C}C}");
        result.add("{C{C{software by: www.pos-vendor.example}C}C}");
    }
}
