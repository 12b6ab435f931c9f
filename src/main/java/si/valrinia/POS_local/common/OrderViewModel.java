/*
 * Holds one order or invoice record in the form Gson maps it, using the names in the
 * SerializedName annotations, and adds conversions on top of the plain fields. The date is kept as
 * text in the pattern yyyy-MM-dd HH:mm:ss and is parsed or formatted on each access. The two FURS
 * XML messages are kept Base64 encoded and are decoded by their getters. The QR text is either the
 * stored value or is built from zoi, company tax number and date. deepCopy produces a second
 * record whose row list, header row and partner go through their own deepCopy, while other
 * references are shared.
 */
package si.valrinia.POS_local.common;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderViewModel {
    private Integer id;
    @SerializedName("buyer")
    String buyer;
    @SerializedName("comment")
    String comment;
    @SerializedName("date")
    String date;
    @SerializedName("content")
    String content;
    @SerializedName("total")
    String total;
    @SerializedName("izstavljalecUsername")
    String izstavljalecUsername;
    @SerializedName("companyTaxNumber")
    String companyTaxNumber;
    @SerializedName("izstavljalecTaxnum")
    String izstavljalecTaxnum;
    @SerializedName("exported")
    boolean exported;
    @SerializedName("zoi")
    String zoi;
    @SerializedName("eor")
    String eor;
    @SerializedName("qrcode")
    String qrcode;
    @SerializedName("invoiceNumber")
    String invoiceNumber;
    @SerializedName("originalOfStorno_InvoiceNumber")
    String originalOfStorno_InvoiceNumber;
    @SerializedName("paymentMethod")
    String paymentMethod;
    @SerializedName("xmlFursRequest")
    String xmlFursRequest;
    @SerializedName("xmlFursResponse")
    String xmlFursResponse;
    /**
     * Stays null until a setter or increaseStevilkaKopije assigns it, and increaseStevilkaKopije
     * treats null as zero.
     */
    @SerializedName("stevilkaKopije")
    Integer stevilkaKopije;
    @SerializedName("documentType")
    String documentType;
    @SerializedName("tableName")
    String tableName;

    /**
     * Read and written through getIsStornoInvoice and setIsStornoInvoice, not under the field's
     * own name; isStornoed below is a separate flag with its own accessors.
     */
    @SerializedName("isStorno")
    boolean isStorno;

    @SerializedName("isStornoed")
    boolean isStornoed;
    /**
     * deepCopy rebuilds this list and copies each Row through Row.deepCopy; the header row and
     * partner below are copied the same way when not null.
     */
    @SerializedName("originalOrderList")
    ArrayList<Row> originalOrderList;
    @SerializedName("originalHeaderRow")
    Row originalHeaderRow;
    @SerializedName("originalPartner")
    Partner originalPartner;
    /**
     * These start as empty strings, so a record created with new returns "" rather than null until
     * they are set.
     */
    @SerializedName("businessPremiseId")
    String businessPremiseId = "";
    @SerializedName("electronicDeviceId")
    String electronicDeviceId = "";

    /**
     * These three have no SerializedName and default to empty text or false. Only
     * getBuyerTaxNumber also turns a null into empty text; getTxtDavcnaSt and getIsSI return
     * whatever was set.
     */
    String buyerTaxNumber = "";
    String txtDavcnaSt = "";
    Boolean isSI = false;
    public String getBusinessPremiseId() {
        return businessPremiseId;
    }
    public void setBusinessPremiseId(String businessPremiseId) {
        this.businessPremiseId = businessPremiseId;
    }
    public String getElectronicDeviceId() {
        return electronicDeviceId;
    }
    public void setElectronicDeviceId(String electronicDeviceId) {
        this.electronicDeviceId = electronicDeviceId;
    }
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public String getOriginalOfStorno_InvoiceNumber() {
        return this.originalOfStorno_InvoiceNumber;
    }
    public void setOriginalOfStorno_InvoiceNumber(String originalOfStorno_InvoiceNumber) {
        this.originalOfStorno_InvoiceNumber = originalOfStorno_InvoiceNumber;
    }
    /**
     * Marked transient, so Java and Gson serialization skip it, and deepCopy hands the copy this
     * same object.
     */
    private transient StornoReference stornoReference;
    public StornoReference getStornoReference() {
        return stornoReference;
    }
    public void setStornoReference(StornoReference stornoReference) {
        this.stornoReference = stornoReference;
    }
    public boolean getIsStornoed() {
        return isStornoed;
    }
    public void setIsStornoed(boolean isStornoed)
    {
        this.isStornoed = isStornoed;
    }
    public boolean getIsStornoInvoice() {
        return isStorno;
    }
    public void setIsStornoInvoice(boolean isStorno)
    {
        this.isStorno = isStorno;
    }
    public Integer getStevilkaKopije() {
        return stevilkaKopije;
    }
    public void setStevilkaKopije(Integer stevilkaKopije) {
        this.stevilkaKopije = stevilkaKopije;
    }
    public String getDocumentType() {
        // A null type reads as "racun". deepCopy copies the raw field, so a copy of an untyped
        // record stays untyped and also reads "racun".
        return documentType == null ? "racun" : documentType;
    }
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public String getCompanyTaxNumber() {
        return companyTaxNumber;
    }
    public void setCompanyTaxNumber(String companyTaxNumber) {
        this.companyTaxNumber = companyTaxNumber;
    }
    /**
     * Null counts as zero before the increment, so null becomes 1 and 2 becomes 3.
     */
    public void increaseStevilkaKopije() {
        if (this.stevilkaKopije == null)
        {
            this.stevilkaKopije = 0;
        }
        this.stevilkaKopije ++;
    }
    public void resetStevilkaKopije()
    {
        // Resets to zero rather than null, so the next increase gives 1.
        this.stevilkaKopije = 0;
    }
    public String getZoi() {
        return zoi;
    }
    public void setZoi(String zoi) {
        this.zoi = zoi;
    }
    public String getEor() {return eor;}
    public void setEor(String eor) {this.eor = eor;}
    /**
     * A stored non-empty value wins. Otherwise SFurs_QRCode builds the text from zoi, company tax
     * number and the parsed date; that text is not stored, so it is rebuilt on every call. If any
     * of the three is missing, the stored value, null or empty, is returned.
     */
    public String getQrCode()
    {
        if (this.qrcode != null && !this.qrcode.isEmpty()) {
            return this.qrcode;
        }
        // Only emptiness is checked here, so a non-empty date that does not match the pattern
        // makes getDate throw.
        if (!isEmpty(this.zoi) && !isEmpty(this.companyTaxNumber) && !isEmpty(this.date)) {
            SFurs_QRCode furs = new SFurs_QRCode(this.zoi, this.companyTaxNumber, this.getDate());
            return furs.getQRCodeText();
        }
        return this.qrcode;
    }
    public void setQrCode(String qrcode) {this.qrcode = qrcode;}
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public String getInvoiceNumber() {return invoiceNumber;}
    public void setInvoiceNumber(String invoiceNumber) {this.invoiceNumber=invoiceNumber;}

    public String getPaymentMethod() {return paymentMethod;}
    public void setPaymentMethod(String paymentMethod) {this.paymentMethod=paymentMethod;}
    /**
     * The field holds Base64 text, either written by setXmlFursRequest or taken from JSON as it
     * is. Encoding and decoding both go through the platform default charset, via getBytes and new
     * String; getXmlFursResponse works the same way.
     */
    public String getXmlFursRequest() {
        byte[] valueDecoded = Base64.decode(xmlFursRequest, Base64.DEFAULT);
        String decodedXml = new String(valueDecoded);
        return decodedXml;
    }
    public void setXmlFursRequest(String xmlFursRequest) {

        // The argument must not be null, because getBytes is called on it directly.
        String encodedXml = Base64.encodeToString(xmlFursRequest.getBytes(), Base64.DEFAULT);
        this.xmlFursRequest=encodedXml;
    }
    public String getXmlFursResponse() {
        byte[] valueDecoded = Base64.decode(xmlFursResponse, Base64.DEFAULT);
        String decodedXml = new String(valueDecoded);
        return decodedXml;
    }
    public void setXmlFursResponse(String xmlFursResponse) {
        String encodedXml = Base64.encodeToString(xmlFursResponse.getBytes(), Base64.DEFAULT);
        this.xmlFursResponse=encodedXml;
    }
    public String getIzstavljalecUsername()
    {
        return this.izstavljalecUsername;
    }
    public void setIzstavljalecUsername(String izstavljalec)
    {
        this.izstavljalecUsername = izstavljalec;
    }
    public String getIzstavljalecTaxnum()
    {
        return this.izstavljalecTaxnum;
    }
    public void setIzstavljalecTaxnum(String izstavljalec)
    {
        this.izstavljalecTaxnum = izstavljalec;
    }
    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    public String getBuyer() {
        return buyer;
    }
    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    /**
     * Parses the stored text with a new formatter on each call. Any parse failure becomes a
     * RuntimeException carrying only the original message, so callers such as getQrCode get an
     * unchecked error rather than null.
     */
    public Date getDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date strDate = null;
        try {
            strDate = formatter.parse(this.date);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return strDate;
    }
    public String getDateString() {
        return this.date;
    }
    /**
     * Parsing comes first, so invalid text throws ParseException before the field changes and the
     * previous date stays in place. Valid text is stored exactly as given, not reformatted.
     */
    public void setDateString(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date checkDate = formatter.parse(date);
        this.date = date;
    }

    /**
     * Seconds are the finest unit in the pattern, so milliseconds are dropped: getDate after
     * setDate returns the same instant cut to the whole second.
     */
    public void setDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.date= formatter.format(date);
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public boolean getExported() {
        return this.exported;
    }
    public void setExported(boolean value) {
        this.exported = value;
    }

    public ArrayList<Row> getOriginalOrderList()
    {
        return originalOrderList;
    }
    public void setOriginalOrderList(ArrayList<Row> originalOrderList)
    {
        this.originalOrderList = originalOrderList;
    }

    public Row getOriginalHeaderRow()
    {
        return originalHeaderRow;
    }
    public void setOriginalHeaderRow(Row originalHeaderRow)
    {
        this.originalHeaderRow = originalHeaderRow;
    }
    public Partner getOriginalPartner()
    {
        return originalPartner;
    }
    public void setOriginalPartner(Partner originalPartner)
    {
        this.originalPartner = originalPartner;
    }
    /**
     * Copies each field listed here. Strings and boxed values are shared, being immutable; the
     * three nested structures go through their own deepCopy when present; stornoReference and
     * signature are the same objects as in this record. A field added to the class has to be added
     * here as well, or copies will lack it.
     */
    public OrderViewModel deepCopy(){
        OrderViewModel m = new OrderViewModel();
        m.id = this.id;
        m.buyer = this.buyer;
        m.comment = this.comment;
        m.date = this.date;
        m.content = this.content;
        m.total = this.total;
        m.exported = this.exported;
        m.izstavljalecUsername = this.izstavljalecUsername;
        m.izstavljalecTaxnum = this.izstavljalecTaxnum;
        m.zoi = this.zoi;
        m.eor = this.eor;
        m.qrcode = this.qrcode;
        m.invoiceNumber = this.invoiceNumber;
        m.paymentMethod = this.paymentMethod;
        m.xmlFursRequest = this.xmlFursRequest;
        m.xmlFursResponse = this.xmlFursResponse;
        m.stevilkaKopije = this.stevilkaKopije;
        m.isStorno = this.isStorno;
        m.isStornoed = this.isStornoed;

        // A null list stays null in the copy rather than becoming an empty list.
        if (this.originalOrderList != null) {
            m.originalOrderList = new ArrayList<Row>();
            for (Row r : this.originalOrderList) {
                m.originalOrderList.add(r.deepCopy());
            }
        }
        if (this.originalHeaderRow != null) {
            m.originalHeaderRow = this.originalHeaderRow.deepCopy();
        }
        if (this.originalPartner != null) {
            m.originalPartner = this.originalPartner.deepCopy();
        }
        m.businessPremiseId = this.businessPremiseId;
        m.electronicDeviceId = this.electronicDeviceId;
        m.originalOfStorno_InvoiceNumber = this.originalOfStorno_InvoiceNumber;
        m.stornoReference = this.stornoReference;
        m.signature=this.signature;
        m.ellySlip = this.ellySlip;
        m.uvodniTekst = this.uvodniTekst;
        m.txtDavcnaSt = this.txtDavcnaSt;
        m.buyerTaxNumber = this.buyerTaxNumber;
        m.isSI= this.isSI;
        m.documentType = this.documentType;
        m.tableName = this.tableName;
        m.companyTaxNumber = this.companyTaxNumber;
        return m;
    }
    private Bitmap signature;

    public Bitmap getSignature() {
        return this.signature;
    }

    /**
     * A signature must be set first, since compress is called on it directly. The bitmap is
     * written as PNG into memory, and those bytes are then Base64 encoded with default flags.
     */
    public String getSignatureBase64() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.signature.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
    public void setSignature(Bitmap signature) {this.signature = signature;}

    @SerializedName("ellySlip")
    private String ellySlip;

    public String getEllySlip() {
        return this.ellySlip;
    }
    public void setEllySlip(String ellySlip) {this.ellySlip = ellySlip;}
    @SerializedName("uvodniTekst")
    private String uvodniTekst;

    public String getUvodniTekst() {return this.uvodniTekst;}
    public void setUvodniTekst(String uvodniTekst) {
        this.uvodniTekst = uvodniTekst;
    }

    public String getBuyerTaxNumber() {

        return buyerTaxNumber != null ? buyerTaxNumber : "";
    }

    public void setBuyerTaxNumber(String buyerTaxNumber) {

        this.buyerTaxNumber = buyerTaxNumber;
    }

    public String getTxtDavcnaSt() {

        return txtDavcnaSt;
    }

    public void setTxtDavcnaSt(String txtDavcnaSt) {

        this.txtDavcnaSt = txtDavcnaSt;
    }

    public Boolean getIsSI() {

        return isSI;
    }

    public void setIsSI(Boolean isSI) {

        this.isSI = isSI;
    }

}
