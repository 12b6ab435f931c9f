/*
 * Unit tests for how LicenceFile parses a licence text and rewrites its date, and for how
 * LicencePolicy chooses between a downloaded licence, a cached one and refusal.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void licenceFileReadsDateModulesAndRevocation() {
        // A leading byte-order mark, CRLF endings, unknown lines and mixed-case keys are
        // tolerated; two funkcije lines add up, and module names match regardless of case.
        LicenceFile file = LicenceFile.parse("\uFEFF\n2030-01-31\r\nFunkcije=Ceniki, UPN_QR\nnonsense\nfunkcije=ellypos\n");
        assertEquals("2030-01-31", file.date);
        assertTrue(file.active);
        assertTrue(file.allows("CENIKI"));
        assertTrue(file.allows("ellypos"));
        assertFalse(file.allows("kiosk"));
        assertFalse(file.allowsEverything());

        // With no funkcije line everything is allowed, while an empty one allows nothing.
        assertTrue(LicenceFile.parse("2030-01-31").allowsEverything());
        assertFalse(LicenceFile.parse("2030-01-31\nfunkcije=").allows("ceniki"));
        // An explicit NE deactivates and a later da does not undo it; an unknown value leaves the
        // licence active.
        assertFalse(LicenceFile.parse("2030-01-31\naktivna=NE\naktivna=da").active);
        assertTrue(LicenceFile.parse("2030-01-31\naktivna=maybe").active);
        // null parses to an empty date.
        assertEquals("", LicenceFile.parse(null).date);
    }

    @Test
    public void withDateReplacesOnlyTheFirstLine() {
        // Only the first line is replaced, and the CRLF after it becomes a plain LF.
        assertEquals("2031-02-01\nfunkcije=a", LicenceFile.withDate("2030-01-31\r\nfunkcije=a", "2031-02-01"));
        assertEquals("2031-02-01", LicenceFile.withDate("2030-01-31", "2031-02-01"));
        assertEquals("2031-02-01", LicenceFile.withDate(null, "2031-02-01"));
    }

    @Test
    public void policyPrefersTheDownloadThenTheCacheAndElseRefuses() {
        // A non-blank download wins, trimmed, over any cache.
        LicencePolicy.Decision server = LicencePolicy.decide(" 2030-01-01 ", "2029-01-01");
        assertEquals(LicencePolicy.Outcome.FROM_SERVER, server.outcome);
        assertEquals("2030-01-01", server.licence);

        // A blank download falls back to the trimmed cache, which is not a refusal.
        LicencePolicy.Decision cache = LicencePolicy.decide("  ", "2029-01-01\n");
        assertEquals(LicencePolicy.Outcome.FROM_CACHE, cache.outcome);
        assertEquals("2029-01-01", cache.licence);
        assertFalse(cache.isRefusal());

        assertEquals(LicencePolicy.Outcome.UNREACHABLE, LicencePolicy.decide(null, null).outcome);
        // A present but empty download with a blank cache means no licence was issued, a refusal
        // carrying an empty licence.
        LicencePolicy.Decision notIssued = LicencePolicy.decide("", " ");
        assertEquals(LicencePolicy.Outcome.NOT_ISSUED, notIssued.outcome);
        assertTrue(notIssued.isRefusal());
        assertEquals("", notIssued.licence);
    }
}
