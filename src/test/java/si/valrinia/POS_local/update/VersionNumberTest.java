/*
 * Unit tests for the version rules behind update checks: VersionNumber compares dotted parts as
 * numbers and drops a dash suffix, and UpdateManifest takes the trimmed TaxphoneTest entry and is
 * usable only when that entry parses.
 */
package si.valrinia.POS_local.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class VersionNumberTest {

    @Test
    public void comparesPartsAsNumbers() {
        // Parts are compared as numbers, so 10 beats 9 where text order would rank 1.9 higher.
        assertTrue(VersionNumber.isNewer("1.10", "1.9"));
        assertEquals(0, VersionNumber.compare("1.2", "1.2.0"));
        // Text after a dash is dropped, so a build suffix never makes 2.0.7 look older than
        // itself.
        assertEquals(0, VersionNumber.compare("2.0-beta", "2.0"));
        // The empty part between the dots ranks below the 1 it is compared with.
        assertEquals(-1, VersionNumber.compare("1..3", "1.1"));
        assertFalse(VersionNumber.isNewer("2.0.7", "2.0.7-taxphonetest-DEBUG"));
        assertFalse(VersionNumber.isParseable("beta"));
    }

    @Test
    public void manifestIsUsableOnlyWithAParseableEntryForThisFlavour() {
        Map<String, String> versions = Collections.singletonMap("TaxphoneTest", " 2.1.0 ");
        assertEquals("2.1.0", new UpdateManifest(versions).getVersion());
        assertTrue(new UpdateManifest(versions).isUsable());
        // Only the TaxphoneTest key is read, so a map without it, or no map at all, is unusable.
        assertFalse(new UpdateManifest(Collections.singletonMap("Birobox", "3.0")).isUsable());
        assertFalse(new UpdateManifest(null).isUsable());
    }
}
