/*
 * Pins down how Money reads amounts: the last comma or point is the decimal separator, a separator
 * that repeats is read as grouping, trailing currency text is dropped, text with no number and
 * null give null, and cents are rounded away from zero.
 */
package si.valrinia.POS_local.data.sqlite.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigDecimal;

public class MoneyTest {

    @Test
    public void theLastSeparatorIsTheDecimalPointAndRepeatedOnesGroup() {
        assertEquals(new BigDecimal("21000.00"), Money.parseDecimal("21.000,00"));
        assertEquals(new BigDecimal("21000.00"), Money.parseDecimal("21,000.00"));
        assertEquals(new BigDecimal("12.50"), Money.parseDecimal("12,50 EUR"));
        // A single separator before three digits still counts as decimal, so this stays a
        // fraction, not a thousand and five.
        assertEquals(new BigDecimal("1.005"), Money.parseDecimal("1.005"));
        assertEquals(new BigDecimal("1000000"), Money.parseDecimal("1.000.000"));
        assertEquals(new BigDecimal("1234567"), Money.parseDecimal("1,234,567"));
        assertEquals(new BigDecimal("-3.20"), Money.parseDecimal("-3,20 €"));
        assertNull(Money.parseDecimal("brez cene"));
        assertNull(Money.parseDecimal(null));

        // 2,345 is 234.5 cents, rounded to 235; the negative case rounds to -235, so rounding goes
        // away from zero.
        assertEquals(Long.valueOf(235), Money.parseToCents("2,345"));
        assertEquals(Long.valueOf(-235), Money.parseToCents("-2,345"));
        assertNull(Money.parseToCents("--"));
        // An empty rate text falls back to the given default.
        assertEquals(1.5, Money.parseRate("", 1.5), 0);
    }
}
