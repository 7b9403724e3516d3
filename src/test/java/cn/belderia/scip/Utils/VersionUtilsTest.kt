/*
 * Pins down the rules of VersionUtils in one test. compareVersions gives 1 when the second
 * argument is newer, -1 when it is older and 0 when they match up to trailing zeros. It gives -2
 * when a side has a suffix or only blanks, though an empty string counts as the lowest version.
 * versionsOrder first reduces both sides to their dotted number.
 */
package cn.belderia.scip.Utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionUtilsTest {

    @Test
    fun versionRules() {
        // Spaces are trimmed and segments compare as numbers, so 2 < 10.
        assertEquals(1, VersionUtils.compareVersions(" 1.2 ", "1.10"))
        assertEquals(-1, VersionUtils.compareVersions("2.0", "1.9.9"))
        assertEquals(0, VersionUtils.compareVersions("1.0", "1.0.0.0"))
        assertEquals(-1, VersionUtils.compareVersions("1.0.1", "1.0"))
        assertEquals(1, VersionUtils.compareVersions("1", "1.0.2"))
        assertEquals(0, VersionUtils.compareVersions("", ""))
        assertEquals(1, VersionUtils.compareVersions("", "1"))
        assertEquals(-1, VersionUtils.compareVersions("1", ""))
        assertEquals(-2, VersionUtils.compareVersions("1.0-rc", "1.0"))
        // Blanks give -2, unlike the empty string above.
        assertEquals(-2, VersionUtils.compareVersions("1.0", "   "))

        assertEquals(ComparisonOrder.Ascending, VersionUtils.versionsOrder("v1.2", "1.10-beta"))
        assertEquals(ComparisonOrder.Same, VersionUtils.versionsOrder("1.0", "1.0.0"))
        assertEquals(ComparisonOrder.Descending, VersionUtils.versionsOrder("1.1", "1.0.9"))

        // The first dotted number is kept; text without one gives an empty string.
        assertEquals("2.0.1", VersionUtils.toVersionString("V2.0.1 build 7"))
        assertEquals("", VersionUtils.toVersionString("beta"))

        assertTrue(VersionUtils.isOfficial("1.2.3"))
        assertFalse(VersionUtils.isOfficial("1.2.3-rc"))
        assertFalse(VersionUtils.isOfficial(""))
    }
}
