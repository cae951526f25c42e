package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File

/** Linux: carries GDK_SCALE over to the Java UI scale. */
object GdkScale {
    fun configureIfNeeded() {
        val scale = System.getenv("GDK_SCALE")
        if (OsInfo.isLinux() && !scale.isNullOrBlank() && System.getProperty("sun.java2d.uiScale") == null) {
            System.setProperty("sun.java2d.uiScale", scale)
        }
    }
}

/** Windows: per-monitor DPI awareness. */
object WindowsDpiAwareness {
    private interface User32 : Library {
        fun SetProcessDpiAwarenessContext(context: Pointer): Boolean
    }

    fun activateIfNeeded() {
        if (!OsInfo.isWindows()) return
        // Windows refuses the call when the process already has an awareness (from its manifest),
        // which is the "when it has none" check; Windows before 10 1703 lacks the function.
        runCatching {
            Native.load("user32", User32::class.java).SetProcessDpiAwarenessContext(Pointer.createConstant(-4L))
        }
    }
}

/** Linux without a GPU: software rendering. */
object SoftwareRendering {
    fun configureIfNeeded() {
        if (OsInfo.isLinux() && !File("/dev/dri").exists() && System.getProperty("skiko.renderApi") == null) {
            System.setProperty("skiko.renderApi", "SOFTWARE")
        }
    }
}

object MacDockManager {
    fun hideFromDock() {
        System.setProperty("apple.awt.UIElement", "true")
    }
}
