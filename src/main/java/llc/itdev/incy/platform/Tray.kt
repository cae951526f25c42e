/*
 * Shows the tray icon with Show, Connect, a Launch at login checkbox and Exit. When statusIcon is
 * set and the state is not DISCONNECTED, the icon is a status dot drawn from Connection.state;
 * otherwise it is the app icon. With neither, no tray is shown. On a Linux Wayland session the
 * menu comes from a python3 tray.py child process instead of the Compose Tray, talking over its
 * stdin and stdout.
 */
package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.Connection

object AppTray {
    @Composable
    fun SystemTray(
        scope: ApplicationScope,
        icon: Painter?,
        statusIcon: Boolean,
        onShow: () -> Unit,
        onConnect: () -> Unit,
        launchAtLogin: Boolean,
        onLaunchAtLogin: (Boolean) -> Unit,
        onExit: () -> Unit,
    ) {
        val state by Connection.state().collectAsState()
        // Keyed on state, so the painter is rebuilt only when the connection state changes.
        val status = remember(state) { createStatusIcon(state, 32) }
        val shown = (if (statusIcon) status else null) ?: icon ?: return
        if (OsInfo.isLinux() && LinuxDesktop.isWayland()) {
            // The ids map to the same callbacks as the Compose menu. "login" flips the current
            // setting, because the script only reports a click.
            WaylandTray(shown, launchAtLogin, mapOf("show" to onShow, "connect" to onConnect, "login" to { onLaunchAtLogin(!launchAtLogin) }, "exit" to onExit))
            return
        }
        scope.Tray(shown, tooltip = "INCY", onAction = onShow) {
            Item("Show", onClick = onShow)
            Item("Connect", onClick = onConnect)
            CheckboxItem("Launch at login", launchAtLogin, onCheckedChange = onLaunchAtLogin)
            Separator()
            Item("Exit", onClick = onExit)
        }
    }

    /** Runs tray.py: it prints the chosen item's id, and reads "<icon file> <launch at login 0|1>" lines. */
    @Composable
    private fun WaylandTray(icon: Painter, launchAtLogin: Boolean, actions: Map<String, () -> Unit>) {
        // rememberUpdatedState lets the read loop, which starts once, call the latest callbacks
        // rather than those from the first composition.
        val current by rememberUpdatedState(actions)
        // The script starts once while WaylandTray stays composed, and DisposableEffect destroys
        // it when WaylandTray leaves the composition.
        val process = remember {
            val script = javaClass.getResource("/tray.py")!!.readText()
            ProcessBuilder("python3", "-c", script).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        }
        DisposableEffect(process) { onDispose { process.destroy() } }
        LaunchedEffect(process) {
            val lines = process.inputStream.bufferedReader()
            while (true) {
                // The blocking readLine runs on IO. End of stream or a read error gives null and
                // ends the loop, and unknown ids are ignored.
                val id = withContext(Dispatchers.IO) { runCatching { lines.readLine() }.getOrNull() } ?: break
                current[id]?.invoke()
            }
        }
        val density = LocalDensity.current
        // Reruns whenever the icon or the checkbox value changes, sending a fresh PNG path and
        // flag, such as "/tmp/incy-tray123.png 1".
        LaunchedEffect(icon, launchAtLogin) {
            withContext(Dispatchers.IO) {
                val file = File.createTempFile("incy-tray", ".png").apply { deleteOnExit() }
                val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)
                // The painter is rendered at 32 by 32 into an ARGB image, so the PNG keeps
                // transparency.
                image.createGraphics().drawImage(icon.toAwtImage(density, LayoutDirection.Ltr, Size(32f, 32f)), 0, 0, 32, 32, null)
                ImageIO.write(image, "png", file)
                // A write to a script that has already exited fails silently.
                runCatching { process.outputStream.run { write("$file ${if (launchAtLogin) 1 else 0}\n".toByteArray()); flush() } }
            }
        }
    }

    /** A filled circle in the colour of the state; none while disconnected. */
    fun createStatusIcon(state: ConnectionState, size: Int): Painter? {
        // DISCONNECTED returns no icon, CONNECTED gets one colour, and CONNECTING and
        // DISCONNECTING share the other.
        val color = when (state) {
            ConnectionState.DISCONNECTED -> return null
            ConnectionState.CONNECTED -> Color(0xFF4CAF7A)
            else -> Color(0xFFE0A030)
        }
        return object : Painter() {
            override val intrinsicSize = Size(size.toFloat(), size.toFloat())
            override fun DrawScope.onDraw() = drawCircle(color)
        }
    }
}
