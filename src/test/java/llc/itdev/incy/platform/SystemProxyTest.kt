/*
 * Checks that a saved system-proxy record is replayed at startup only when the pid that wrote it
 * is no longer alive. leave writes that pid with one restore command that creates a marker file,
 * so the marker shows whether the restore ran.
 */
package llc.itdev.incy.platform

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SystemProxyTest {
    private val saved = File(AppDirs.getCacheDir(), "system-proxy.json")
    private val marker = File(AppDirs.getCacheDir(), "restored")

    private fun leave(pid: Long) {
        AppDirs.getCacheDir().mkdirs()
        val restore = JSONArray().put(JSONArray(listOf("touch", marker.path)))
        saved.writeText(JSONObject().put("pid", pid).put("restore", restore).toString())
    }

    @Test
    fun aProxyLeftByADeadRunIsRestoredAtStartButNotALiveOnes() {
        marker.delete()
        leave(ProcessHandle.current().pid())
        SystemProxy.restoreOnStartupIfStale()
        assertFalse(marker.exists())

        // A process that has already exited gives a pid with no live owner.
        val dead = ProcessBuilder("true").start().apply { waitFor() }.pid()
        leave(dead)
        SystemProxy.restoreOnStartupIfStale()
        assertTrue(marker.exists())
        // After a restore, the record itself is removed.
        assertFalse(saved.exists())
    }
}
