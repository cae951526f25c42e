/*
 * Loads the native incycore library through JNA and forwards init, start and stop to it. All three
 * are synchronized on the object, so they never overlap. init must run before start, which
 * otherwise throws IllegalStateException.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import llc.itdev.incy.platform.AppDirs

/** The native core library incycore, through JNA. */
object IncyCore {
    private interface Core : Library {
        fun IncyInit(assets: String): Int
        fun IncyStart(config: String): Int
        fun IncyStop()
    }

    private var core: Core? = null

    @Synchronized
    fun init(assets: String = AppDirs.geoAssetsPath) {
        // In a packaged Compose app the library comes from the resources dir's bin folder under
        // the platform's file name. Otherwise JNA searches for incycore by name.
        val bundled = System.getProperty("compose.application.resources.dir")
            ?.let { File(File(it, "bin"), System.mapLibraryName("incycore")).path }
        val loaded = Native.load(bundled ?: "incycore", Core::class.java)
        loaded.IncyInit(assets)
        core = loaded
    }

    /** 0 when running, else the core's one-letter status ('C' configuration refused, ...). */
    @Synchronized
    fun start(config: String): Int = checkNotNull(core) { "The INCY core is not loaded" }.IncyStart(config)

    @Synchronized
    fun stop() {
        core?.IncyStop()
    }
}
