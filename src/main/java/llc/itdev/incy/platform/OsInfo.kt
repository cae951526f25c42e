package llc.itdev.incy.platform

object I {
    private val os get() = System.getProperty("os.name").lowercase()
    fun isWindows() = os.contains("win")
    fun isMac() = os.contains("mac")
    fun isLinux() = os.contains("linux")
}
