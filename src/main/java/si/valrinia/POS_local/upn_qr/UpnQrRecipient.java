package si.valrinia.POS_local.upn_qr;

/**
 * The payee of a UPN QR payment: the company from the invoice head, its IBAN and the purpose code.
 */
public final class UpnQrRecipient {

    public final String name;
    public final String address;
    public final String city;
    public final String iban;
    public final String purposeCode;

    public UpnQrRecipient(String name, String address, String city, String iban, String purposeCode) {
        this.name = name == null ? "" : name;
        this.address = address == null ? "" : address;
        this.city = city == null ? "" : city;
        this.iban = iban == null ? "" : iban;
        this.purposeCode = purposeCode == null ? "" : purposeCode;
    }
}
