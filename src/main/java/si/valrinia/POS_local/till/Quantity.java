package si.valrinia.POS_local.till;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Quantity text: stored with a decimal point, shown with a decimal comma, three decimals at most. */
public final class Quantity {

    private Quantity() {
    }

    /** Rounds half up to three decimals; null counts as zero. */
    public static BigDecimal round(BigDecimal quantity) {
        if (quantity == null) return BigDecimal.ZERO;
        return quantity.setScale(3, RoundingMode.HALF_UP);
    }

    /** The form kept on an order line: "2", "1.5". */
    public static String stored(BigDecimal quantity) {
        BigDecimal rounded = round(quantity).stripTrailingZeros();
        // stripTrailingZeros leaves 0.000 as 0E-3 on older runtimes.
        return rounded.signum() == 0 ? "0" : rounded.toPlainString();
    }

    /** Reads a stored or typed quantity; a decimal comma is accepted and blank reads as zero. */
    public static BigDecimal parse(String text) {
        String value = text == null ? "" : text.trim().replace(',', '.');
        if (value.isEmpty()) return BigDecimal.ZERO;
        return new BigDecimal(value);
    }

    /** The form shown to people and printed: "2", "1,5". */
    public static String shown(BigDecimal quantity) {
        return stored(quantity).replace('.', ',');
    }

    /** The shown form of a stored quantity; text that is no number is returned as it is. */
    public static String shown(String quantity) {
        try {
            return shown(parse(quantity));
        } catch (NumberFormatException notNumber) {
            return quantity == null ? "" : quantity;
        }
    }
}
