/*
 * Points the system proxy at the local HTTP and SOCKS ports on connect, and puts the old setting
 * back on disconnect. Before changing anything, apply records the shell commands that would
 * restore the current values, in a SavedProxy file in the cache folder. restore replays those
 * commands and deletes the file. restoreOnStartupIfStale replays a file left by a run whose
 * process is gone. Every entry point goes through logged, so a failing tool only logs a warning.
 * Both objects use the same file name.
 */
package llc.itdev.incy.platform

import java.io.File
import java.io.IOException
import llc.itdev.incy.service.AppLog
import org.json.JSONArray
import org.json.JSONObject

/** The system proxy on Linux (GNOME settings) and macOS (networksetup). */
object SystemProxy {
    private val saved = SavedProxy("system-proxy.json")
    private val gnome = listOf(
        "org.gnome.system.proxy" to "mode",
        "org.gnome.system.proxy.http" to "host",
        "org.gnome.system.proxy.http" to "port",
        "org.gnome.system.proxy.https" to "host",
        "org.gnome.system.proxy.https" to "port",
        "org.gnome.system.proxy.socks" to "host",
        "org.gnome.system.proxy.socks" to "port",
    )
    private val macKinds = listOf("webproxy", "securewebproxy", "socksfirewallproxy")

    fun apply(httpPort: Int, socksPort: Int) = logged {
        if (OsInfo.isMac()) {
            // The first line of -listallnetworkservices is a header, and a leading asterisk marks
            // a disabled service, so both are skipped.
            val services = command("networksetup", "-listallnetworkservices").lines().drop(1).filter { it.isNotBlank() && !it.startsWith("*") }
            // Restore commands for every service and kind are saved before the first set command
            // runs, so a failure partway through still leaves the full old setting on disk.
            saved.save(services.flatMap { service -> macKinds.flatMap { macRestore(service, it) } })
            services.forEach { service ->
                macKinds.forEach { kind ->
                    command("networksetup", "-set$kind", service, LOOPBACK, "${if (kind.startsWith("socks")) socksPort else httpPort}")
                }
            }
        } else {
            // Each value is read with gsettings get and saved as the matching set command, in the
            // same order as the gnome list.
            saved.save(gnome.map { (schema, key) -> listOf("gsettings", "set", schema, key, command("gsettings", "get", schema, key).trim()) })
            // These values line up with gnome by position: the mode, then the HTTP, HTTPS and
            // SOCKS host and port pairs. HTTPS also goes to the HTTP port.
            val values = listOf("'manual'", "'$LOOPBACK'", "$httpPort", "'$LOOPBACK'", "$httpPort", "'$LOOPBACK'", "$socksPort")
            gnome.zip(values).forEach { (setting, value) -> command("gsettings", "set", setting.first, setting.second, value) }
        }
    }

    fun restore() = logged { saved.restore() }

    fun restoreOnStartupIfStale() = logged { saved.restoreIfStale() }

    // networksetup -getwebproxy prints "Enabled: Yes", "Server: ...", "Port: ..." lines.
    private fun macRestore(service: String, kind: String): List<List<String>> {
        // Each "Key: value" line becomes a map entry split at the first colon, so "Port: 8080"
        // gives Port to 8080.
        val current = command("networksetup", "-get$kind", service).lines().associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val server = current["Server"].orEmpty()
        // The server is re-set only when one was configured, using port 0 if no port was printed.
        // The enabled state is restored last, as on or off.
        val back = if (server.isNotEmpty()) listOf(listOf("networksetup", "-set$kind", service, server, current["Port"] ?: "0")) else emptyList()
        return back + listOf(listOf("networksetup", "-set${kind}state", service, if (current["Enabled"] == "Yes") "on" else "off"))
    }
}

/** The system proxy on Windows: the user's Internet Settings in the registry. */
object WindowsSystemProxy {
    private val saved = SavedProxy("system-proxy.json")
    private const val KEY = """HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings"""

    fun apply(httpPort: Int, socksPort: Int) = logged {
        // reg query output is split on whitespace into at most three fields (name, type, data), so
        // data containing spaces stays whole. Each restore command re-adds the current data with
        // its type, or deletes the value when the query fails or prints no matching line.
        val restore = listOf("ProxyEnable" to "REG_DWORD", "ProxyServer" to "REG_SZ").map { (name, type) ->
            val value = runTool("reg", "query", KEY, "/v", name)
                ?.lines()?.firstOrNull { it.trim().startsWith(name) }?.trim()?.split(Regex("\\s+"), 3)?.getOrNull(2)
            if (value == null) listOf("reg", "delete", KEY, "/v", name, "/f") else listOf("reg", "add", KEY, "/v", name, "/t", type, "/d", value, "/f")
        }
        saved.save(restore)
        // HTTP and HTTPS share the HTTP port, and SOCKS gets its own. ProxyEnable is switched on
        // only after ProxyServer holds the new address.
        command("reg", "add", KEY, "/v", "ProxyServer", "/t", "REG_SZ", "/d", "http=$LOOPBACK:$httpPort;https=$LOOPBACK:$httpPort;socks=$LOOPBACK:$socksPort", "/f")
        command("reg", "add", KEY, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "1", "/f")
    }

    fun restore() = logged { saved.restore() }

    fun restoreOnStartupIfStale() = logged { saved.restoreIfStale() }
}

private const val LOOPBACK = "127.0.0.1"

/**
 * The setting a connect replaced, kept as the commands that put it back and the pid of the run that
 * replaced it: a file whose run is gone was left by a run that died while connected.
 */
private class SavedProxy(private val name: String) {
    private val file get() = File(AppDirs.getCacheDir(), name)

    fun save(restore: List<List<String>>) {
        // A file that is still there holds the setting from before any connect: keep it.
        if (file.exists()) return
        file.parentFile.mkdirs()
        file.writeText(JSONObject().put("pid", ProcessHandle.current().pid()).put("restore", JSONArray(restore)).toString())
    }

    fun restore() {
        if (!file.exists()) return
        val commands = JSONObject(file.readText()).getJSONArray("restore")
        for (index in 0 until commands.length()) {
            val command = commands.getJSONArray(index)
            // Each saved command runs through command, so a failing one throws before the delete
            // and the file stays for a later attempt.
            command(*Array(command.length()) { command.getString(it) })
        }
        file.delete()
    }

    fun restoreIfStale() {
        if (!file.exists()) return
        val pid = JSONObject(file.readText()).optLong("pid")
        // If the recorded process is still alive, the file belongs to a running connection and is
        // left alone.
        if (ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) return
        AppLog.info("Proxy", "Restoring the system proxy left on by an earlier run")
        restore()
    }
}

/**
 * Catches any Exception from a proxy change and logs it, so connect and disconnect carry on even
 * when the change fails partway.
 */
private fun logged(action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        AppLog.warn("Proxy", "System proxy unchanged: ${e.message}")
    }
}

/**
 * Turns runTool's null into an IOException naming the tool and its first argument, for example
 * "gsettings get failed".
 */
private fun command(vararg args: String) = runTool(*args) ?: throw IOException("${args.first()} ${args.getOrNull(1)} failed")
