package si.valrinia.POS_local.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * The numbers that identify the original invoice a storno refers to, plus when it was issued.
 */
public final class StornoReference {
    public final String invoiceNumber;
    public final String businessPremiseId;
    public final String electronicDeviceId;
    public final Date issuedAt;

    public StornoReference(String invoiceNumber, String businessPremiseId,
                           String electronicDeviceId, Date issuedAt) {
        this.invoiceNumber = invoiceNumber;
        this.businessPremiseId = businessPremiseId;
        this.electronicDeviceId = electronicDeviceId;
        this.issuedAt = issuedAt;
    }

    /** Null when there is no original. */
    public static StornoReference of(OrderViewModel original) {
        // A null original gives a null reference, which fill() stores on the row as is.
        if (original == null) return null;
        return new StornoReference(
                original.getInvoiceNumber(),
                original.getBusinessPremiseId(),
                original.getElectronicDeviceId(),
                original.getDate());
    }

    /**
     * Looks up the original of a storno row in the order store and puts its reference on the row,
     * unless the row already carries one.
     */
    public static void fill(Context ctx, OrderViewModel storno) {
        if (storno == null || !storno.getIsStornoInvoice()) return;
        // A reference already on the row is kept, so the order store is queried at most once per
        // row.
        if (storno.getStornoReference() != null) return;
        try {
            // If the store has no original, of() gets null and the row keeps a null reference. Any
            // exception from the store is swallowed the same way.
            storno.setStornoReference(StornoReference.of(
                    OrderStore.Factory.getStore(ctx.getApplicationContext()).getStornoOriginal(storno)));
        } catch (Exception ignored) {
            // No original found: the row stays without a reference.
        }
    }

    /**
     * Premise, device and invoice number joined with hyphens; just the invoice number when the
     * premise or device is missing.
     */
    public String identifier() {
        // Hyphens are removed from the invoice number so the joined form has exactly two
        // separators. For example premise "P1", device "D2" and invoice "12-3" give "P1-D2-123".
        String invoice = invoiceNumber == null ? "" : invoiceNumber.replace("-", "");
        // A premise or device that is only whitespace counts as missing.
        if (isBlank(businessPremiseId) || isBlank(electronicDeviceId)) return invoice;
        return businessPremiseId + "-" + electronicDeviceId + "-" + invoice;
    }

    public String issuedAtText() {
        if (issuedAt == null) return null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // device's default time zone applies.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(issuedAt);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
