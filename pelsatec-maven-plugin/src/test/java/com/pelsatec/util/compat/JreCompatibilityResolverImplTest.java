/*
 * Tests two version checks. JreCompatibilityResolverImpl classifies a Java version string against
 * the supported range. PvsVersionComparator compares dotted core version strings component by
 * component as numbers.
 */
package com.pelsatec.util.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.PelsaTecException;
import com.pelsatec.util.PvsVersionComparator;

import org.junit.jupiter.api.Test;

class JreCompatibilityResolverImplTest {

    @Test
    void javaVersionsAreComparedByTheirFeatureNumber() {
        // The legacy form "1.8" is read as feature 8, below the range. Versions 11 and 26 classify
        // as compatible, and 27 as higher.
        assertEquals(JreCompatibilityResult.LOWER_THAN_SUPPORTED, new JreCompatibilityResolverImpl("1.8").resolveCompatibility());
        assertEquals(JreCompatibilityResult.COMPATIBLE, new JreCompatibilityResolverImpl("11").resolveCompatibility());
        assertEquals(JreCompatibilityResult.COMPATIBLE, new JreCompatibilityResolverImpl("26").resolveCompatibility());
        assertEquals(JreCompatibilityResult.HIGHER_THAN_SUPPORTED, new JreCompatibilityResolverImpl("27").resolveCompatibility());
        // getVersion keeps the original string form, so "1.8" is not rewritten to "8".
        assertEquals("1.8", new JreCompatibilityResolverImpl("1.8").getVersion().toString());
        assertEquals("Please use x64 or aarch64 JRE versions 11 through 25", JreCompatibilityResolver.getMessage());
    }

    @Test
    void coreVersionsAreComparedComponentByComponent() {
        PvsVersionComparator revision = PvsVersionComparator.MAJOR_MINOR_REVISION;
        // Components compare as numbers, so "01" equals "1" and 111307 beats 99999. The first
        // differing component decides, so major 7 is lower than 8 whatever follows.
        assertTrue(revision.compare("8.01.111307", "8.1.99999") > 0);
        assertTrue(revision.compare("7.42.106174", "8.01.111307") < 0);
        assertEquals(0, revision.compare("8.01.111307", "8.1.111307"));
        assertEquals(0, PvsVersionComparator.MAJOR_MINOR.compare("8.01", "8.1"));
        // MAJOR_MINOR_REVISION refuses a version with a different number of components by throwing
        // PelsaTecException; it does not pad the shorter one.
        assertThrows(PelsaTecException.class, () -> revision.compare("8.01", "8.01.1"));
    }
}
