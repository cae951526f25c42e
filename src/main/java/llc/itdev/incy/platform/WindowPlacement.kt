package llc.itdev.incy.platform

import java.awt.Rectangle
import java.awt.geom.Rectangle2D

/** Restores the saved window geometry onto the screens there are now. */
object WindowBounds {
    fun restore(saved: WindowGeometry?, screens: List<Rectangle>): WindowGeometry? {
        if (saved == null || !saved.isValid()) return null
        val bounds = Rectangle2D.Float(saved.x, saved.y, saved.width, saved.height)
        fun overlap(screen: Rectangle) = screen.createIntersection(bounds).let { maxOf(0.0, it.width) * maxOf(0.0, it.height) }
        val screen = screens.maxByOrNull(::overlap)?.takeIf { overlap(it) > 0 } ?: return null
        val width = minOf(saved.width, screen.width.toFloat())
        val height = minOf(saved.height, screen.height.toFloat())
        return WindowGeometry(
            width,
            height,
            saved.x.coerceIn(screen.x.toFloat(), screen.x + screen.width - width),
            saved.y.coerceIn(screen.y.toFloat(), screen.y + screen.height - height),
        )
    }
}

object LinuxDesktop {
    fun isWayland() = System.getenv("XDG_SESSION_TYPE") == "wayland" || System.getenv("WAYLAND_DISPLAY") != null

    /** Whether python3 can run tray.py: Gtk and AyatanaAppIndicator3 through gi. */
    fun pythonAvailable(): Boolean {
        val check = "import gi; gi.require_version('Gtk', '3.0'); gi.require_version('AyatanaAppIndicator3', '0.1'); " +
            "from gi.repository import Gtk, AyatanaAppIndicator3"
        return runTool("python3", "-c", check, timeoutSeconds = 10) != null
    }
}

object StartupVisibility {
    /** Starts hidden only when there is a tray to bring the window back from. */
    fun initiallyVisible(args: Array<String>, hideDockIconMac: Boolean, trayAvailable: Boolean) =
        !(trayAvailable && ("--autostart" in args || hideDockIconMac))
}
