package llc.itdev.incy.service

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.launchCommand
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.platform.runTool
import llc.itdev.incy.regArgument
import llc.itdev.incy.windowsCommandLine

/** Windows: registers the incy:// scheme for the current user. */
object UrlScheme {
    fun register() {
        if (!OsInfo.isWindows()) return
        val key = "HKCU\\Software\\Classes\\incy"
        runTool("reg", "add", key, "/ve", "/d", "URL:INCY", "/f")
        runTool("reg", "add", key, "/v", "URL Protocol", "/f")
        runTool("reg", "add", "$key\\shell\\open\\command", "/ve", "/d", regArgument(windowsCommandLine(launchCommand() + "%1")), "/f")
    }
}

/** macOS: removes the privileged helper that older versions installed. */
object LegacyMacHelper {
    private const val HELPER = "/Library/PrivilegedHelperTools/llc.itdev.incy.helper"
    private const val DAEMON = "/Library/LaunchDaemons/llc.itdev.incy.helper.plist"

    suspend fun remove(): Result<Unit> = withContext(Dispatchers.IO) {
        if (!File(HELPER).exists()) return@withContext Result.success(Unit)
        val script = "launchctl unload $DAEMON; rm -f $HELPER $DAEMON"
        // The password prompt waits for the user, hence the long timeout.
        runTool("osascript", "-e", "do shell script \"$script\" with administrator privileges", timeoutSeconds = 600)
            ?.let { Result.success(Unit) } ?: Result.failure(IOException("Could not remove $HELPER"))
    }
}

/** Initialised by the shutdown hook: ends the child processes this app started (the Wayland tray helper). */
object ChildProcesses {
    init {
        ProcessHandle.current().children().forEach { it.destroy() }
    }
}
