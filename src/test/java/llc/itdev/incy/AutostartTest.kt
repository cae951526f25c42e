/*
 * Checks that repairStartupAutostart manages the autostart desktop entry beside the config
 * directory. The entry is written when missing with launch at login on, left alone when current,
 * rewritten when its content differs and deleted when the setting is off.
 */
package llc.itdev.incy

import java.io.File
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.AppDirs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AutostartTest {
    @Test
    fun entryIsWrittenRepairedLeftAndRemoved() = runBlocking {
        val prefs = PreferencesManager()
        val entry = File(AppDirs.getConfigDir().parentFile, "autostart/incy.desktop")
        prefs.set("launchAtLogin", true)
        entry.delete()
        repairStartupAutostart(prefs)
        assertTrue(entry.readText().contains(Regex("Exec=.* --autostart\n")))

        // The time stays 0 only if a current entry is not rewritten.
        entry.setLastModified(0)
        repairStartupAutostart(prefs)
        assertEquals(0, entry.lastModified())
        entry.writeText("stale")
        repairStartupAutostart(prefs)
        assertTrue(entry.readText().contains("--autostart"))

        prefs.set("launchAtLogin", false)
        repairStartupAutostart(prefs)
        assertFalse(entry.exists())
    }
}
