/*
 * Works out the per-OS cache and config folders. Windows uses LOCALAPPDATA or APPDATA, and macOS
 * uses its Library folders. Any other OS uses the XDG variables, with ~/.cache and ~/.config as
 * defaults. Each call reads the environment again, and ensureDirectories creates the cache and geo
 * folders.
 */
package llc.itdev.incy.platform

import java.io.File

/** The app's folders, all derived from user.home and the usual per-OS variables. */
object AppDirs {
    private val home get() = System.getProperty("user.home")

    /**
     * A blank variable counts as unset, so XDG_CACHE_HOME set to spaces falls back to the home
     * default.
     */
    private fun env(name: String) = System.getenv(name)?.takeIf { it.isNotBlank() }

    fun getCacheDir(): File = when {
        OsInfo.isWindows() -> File(env("LOCALAPPDATA") ?: home, "incy\\cache")
        OsInfo.isMac() -> File(home, "Library/Caches/incy")
        else -> File(env("XDG_CACHE_HOME") ?: "$home/.cache", "incy")
    }

    fun getConfigDir(): File = when {
        OsInfo.isWindows() -> File(env("APPDATA") ?: home, "incy")
        OsInfo.isMac() -> File(home, "Library/Application Support/incy")
        else -> File(env("XDG_CONFIG_HOME") ?: "$home/.config", "incy")
    }

    val geoAssetsPath: String get() = File(getConfigDir(), "geo").path

    fun ensureDirectories() {
        getCacheDir().mkdirs()
        File(geoAssetsPath).mkdirs()
    }
}
