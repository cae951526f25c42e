/*
 * Keeps an OS login entry in step with the launchAtLogin preference. repairStartupAutostart takes
 * launchCommand plus "--autostart". On Windows it adds, checks or deletes the INCY value under the
 * per-user Run key through reg. On macOS it manages a LaunchAgent plist, and elsewhere an XDG
 * autostart desktop file. An entry is rewritten only when its current content differs, and it is
 * removed when the preference is off. The remaining helpers quote the command for each format.
 */
package llc.itdev.incy

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.AppDirs
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.platform.runTool

private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

/** Makes the OS login entry match the launchAtLogin preference. */
suspend fun repairStartupAutostart(prefs: PreferencesManager) = withContext(Dispatchers.IO) {
    val enabled = prefs.get("launchAtLogin", false)
    val command = launchCommand() + "--autostart"
    if (OsInfo.isWindows()) {
        val value = windowsCommandLine(command)
        if (!enabled) {
            runTool("reg", "delete", RUN_KEY, "/v", "INCY", "/f")
        } else if (runTool("reg", "query", RUN_KEY, "/v", "INCY")?.contains(value) != true) {
            // Reached when the reg query result is null or lacks the exact quoted command line; /f
            // replaces an existing INCY value without asking.
            runTool("reg", "add", RUN_KEY, "/v", "INCY", "/t", "REG_SZ", "/d", regArgument(value), "/f")
        }
        return@withContext
    }
    val (file, text) = if (OsInfo.isMac()) {
        File(System.getProperty("user.home"), "Library/LaunchAgents/llc.itdev.incy.plist") to launchAgent(command)
    } else {
        // The config dir's parent is $XDG_CONFIG_HOME or ~/.config.
        File(AppDirs.getConfigDir().parentFile, "autostart/incy.desktop") to desktopEntry(command)
    }
    if (!enabled) {
        file.delete()
    } else if (!file.exists() || file.readText() != text) {
        // The parent folder may not exist yet the first time autostart is enabled.
        file.parentFile.mkdirs()
        file.writeText(text)
    }
}

/** This app's own launch command: the jpackage launcher, else java with this class path. */
fun launchCommand(): List<String> = System.getProperty("jpackage.app-path")?.let { listOf(it) } ?: listOf(
    File(System.getProperty("java.home"), "bin/java").path,
    "-cp",
    System.getProperty("java.class.path").split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath },
    "llc.itdev.incy.MainKt",
)

/** A Windows command line with every argument quoted. */
fun windowsCommandLine(command: List<String>) = command.joinToString(" ") { "\"$it\"" }

/** reg.exe parses its arguments like C: a quote inside one is written \". */
fun regArgument(value: String) = value.replace("\"", "\\\"")

/**
 * Arguments made only of word characters and ./:=+- stay bare; others are double-quoted with ", `,
 * $ and \ escaped by a backslash, so my dir becomes "my dir".
 */
private fun desktopEntry(command: List<String>) = """
    |[Desktop Entry]
    |Type=Application
    |Name=INCY
    |Exec=${command.joinToString(" ") { if (it.matches(Regex("[\\w./:=+-]+"))) it else "\"" + it.replace(Regex("[\"`$\\\\]"), "\\\\$0") + "\"" }}
    |X-GNOME-Autostart-enabled=true
    |""".trimMargin()

/**
 * Each argument becomes its own string element with & and < escaped; RunAtLoad makes launchd start
 * the program when the agent loads at login.
 */
private fun launchAgent(command: List<String>) = """
    |<?xml version="1.0" encoding="UTF-8"?>
    |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
    |<plist version="1.0"><dict>
    |<key>Label</key><string>llc.itdev.incy</string>
    |<key>ProgramArguments</key><array>${command.joinToString("") { "<string>" + it.replace("&", "&amp;").replace("<", "&lt;") + "</string>" }}</array>
    |<key>RunAtLoad</key><true/>
    |</dict></plist>
    |""".trimMargin()
