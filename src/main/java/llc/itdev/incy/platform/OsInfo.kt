/*
 * Classifies the host OS by substrings of the lowercased os.name property.
 */
package llc.itdev.incy.platform

object OsInfo {
    private val os get() = System.getProperty("os.name").lowercase()
    fun isWindows() = os.contains("win")
    fun isMac() = os.contains("mac")
    fun isLinux() = os.contains("linux")
}
