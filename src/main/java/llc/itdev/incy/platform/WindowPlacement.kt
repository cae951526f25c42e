package llc.itdev.incy.platform

import java.awt.Rectangle

/** Restores the saved window geometry onto the screens there are now. */
object ad {
    fun restore(saved: WindowGeometry?, screens: List<Rectangle>): WindowGeometry? = null // pending: area E
}

object s {
    fun isWayland() = false // pending: area E

    fun pythonAvailable() = false // pending: area E
}

object i {
    fun initiallyVisible(args: Array<String>, hideDockIconMac: Boolean, trayAvailable: Boolean) = true // pending: area E
}
