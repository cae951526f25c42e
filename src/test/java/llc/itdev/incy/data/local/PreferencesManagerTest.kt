/*
 * Writes preferences through one PreferencesManager and reads them through a second one, standing
 * in for a restart, under the keys the app reads. It also checks the raw preferences.json against
 * the patterns that a raw-file reader matches.
 */
package llc.itdev.incy.data.local

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.AppDirs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesManagerTest {
    @Test
    fun preferencesSurviveARestartUnderTheKeysMainReads() {
        val prefs = PreferencesManager()
        prefs.set("hideDockIconMac", true)
        prefs.set("hideMenuBarIconMac", false)
        prefs.setPreferredIpType("ipv6")

        // A second instance must see values written by the first.
        val restarted = PreferencesManager()
        assertTrue(restarted.snapshot().hideDockIconMac())
        assertFalse(restarted.snapshot().hideMenuBarIconMac())
        assertEquals("ipv6", runBlocking { restarted.preferredIpType().first() })
        // readHideDockIconFlagSync reads the raw file with these patterns.
        val text = File(AppDirs.getConfigDir(), "preferences.json").readText()
        // The false value must not match the true pattern, or a raw reader would take it as set.
        assertTrue(Regex(""""hideDockIconMac"\s*:\s*true""").containsMatchIn(text))
        assertFalse(Regex(""""hideMenuBarIconMac"\s*:\s*true""").containsMatchIn(text))
    }
}
