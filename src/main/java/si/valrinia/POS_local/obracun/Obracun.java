package si.valrinia.POS_local.obracun;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One Z report: invoice and delivery note ranges, report number and export flag, with the date
 * kept as a string.
 */
public class
Obracun {

    private Integer number;

    /**
     * Date is stored and serialized as text in yyyy-MM-dd HH:mm:ss, in the default time zone.
     */
    @SerializedName("date")
    String date;

    private String endInvoiceNumber;
    private String startingInvoiceNumber;

    private String endDobavnicaNumber;
    private String startingDobavnicaNumber;

    private boolean exported;
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Obracun(String iStartingInvoiceNumber, String iEndInvoiceNumber, String iStartingDobavnicaNumber, String iEndDobavnicaNumber, java.util.Date iDate, int iNumber, boolean exported){
        startingInvoiceNumber = iStartingInvoiceNumber;
        endInvoiceNumber = iEndInvoiceNumber;
        startingDobavnicaNumber = iStartingDobavnicaNumber;
        endDobavnicaNumber = iEndDobavnicaNumber;

        // Formats the Date into the stored string pattern.
        setDate(iDate);

        number = iNumber;
        this.exported = exported;
    }

    // Constructor to initialize Obracun
    public Obracun(String iStartingInvoiceNumber, String iEndInvoiceNumber, String iStartingDobavnicaNumber, String iEndDobavnicaNumber, String iDate, int iNumber, boolean exported){
        startingInvoiceNumber = iStartingInvoiceNumber;
        endInvoiceNumber = iEndInvoiceNumber;
        startingDobavnicaNumber = iStartingDobavnicaNumber;
        endDobavnicaNumber = iEndDobavnicaNumber;

        // Set the date string after parsing
        try {
            setDateString(iDate);
        } catch (ParseException e) {
            // An unparseable date string makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }

        number = iNumber;
        this.exported = exported;
    }

    // Get date as a Date object
    public java.util.Date getDate() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Parse the date string back to a Date object
            java.util.Date date = formatter.parse(this.date);
            return date;
        } catch (Exception ex) {
            // A null or malformed stored date surfaces here as a RuntimeException carrying only
            // the message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    // Get the date string
    public String getDateString() {
        return date;
    }

    // Set the date string after parsing
    public void setDateString(String date) throws ParseException {
        // Define the date format
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Parse the string into a Date object to validate the format
        formatter.parse(date);  // This will throw ParseException if the string doesn't match the format

        // If parsing succeeds, we can safely store the string
        this.date = date;
    }

    // Set date by converting a Date object to a formatted string
    public void setDate(java.util.Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Convert the Date object to a string using the formatter
        this.date = formatter.format(date);
    }

    // Getters and Setters for other fields
    public String getStartingInvoiceNumber() {
        return startingInvoiceNumber;
    }

    public void setStartingInvoiceNumber(String startingInvoiceNumber) {
        this.startingInvoiceNumber = startingInvoiceNumber;
    }

    public String getEndInvoiceNumber() {
        return endInvoiceNumber;
    }

    public void setEndInvoiceNumber(String endInvoiceNumber) {
        this.endInvoiceNumber = endInvoiceNumber;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public String getStartingDobavnicaNumber() {
        return startingDobavnicaNumber;
    }

    public void setStartingDobavnicaNumber(String startingDobavnicaNumber) {
        this.startingDobavnicaNumber = startingDobavnicaNumber;
    }

    public String getEndDobavnicaNumber() {
        return endDobavnicaNumber;
    }

    public void setEndDobavnicaNumber(String endDobavnicaNumber) {
        this.endDobavnicaNumber = endDobavnicaNumber;
    }
}
