package llc.itdev.incy.platform

import java.io.File
import org.json.JSONArray

/** Keeps subscription URLs in the OS keyring instead of profiles.json. */
object Keyring {
    private const val SERVICE = "llc.itdev.incy"

    /** The keyring tool; a test points it at one that does not exist. */
    internal var tool = if (OsInfo.isMac()) "security" else "secret-tool"

    /** Runs before Koin, so it rewrites profiles.json itself; with no working keyring the file stays as it is. */
    fun migrateToKeyring() {
        if (OsInfo.isWindows()) return
        val file = File(AppDirs.getConfigDir(), "profiles.json")
        val profiles = try {
            JSONArray(file.readText())
        } catch (e: Exception) {
            return
        }
        var moved = false
        for (index in 0 until profiles.length()) {
            val profile = profiles.optJSONObject(index) ?: continue
            val id = profile.optString("id")
            val url = profile.optString("url")
            if (id.isEmpty() || !url.matches(Regex("(?i)https?://.+"))) continue
            // One failure means no working keyring: stop, so a hanging tool delays the start once.
            if (!store(id, url)) break
            profile.put("url", "keyring:$id")
            moved = true
        }
        if (moved) file.writeText(profiles.toString(2))
    }

    fun read(id: String): String? = when {
        OsInfo.isWindows() -> null
        OsInfo.isMac() -> runTool(tool, "find-generic-password", "-s", SERVICE, "-a", id, "-w")
        else -> runTool(tool, "lookup", "service", SERVICE, "profile", id)
    }?.trim()?.takeIf { it.isNotEmpty() }

    private fun store(id: String, url: String) = if (OsInfo.isMac()) {
        runTool(tool, "add-generic-password", "-U", "-s", SERVICE, "-a", id, "-w", url)
    } else {
        runTool(tool, "store", "--label=INCY subscription", "service", SERVICE, "profile", id, input = url)
    } != null
}
