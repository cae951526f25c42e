package llc.itdev.incy.platform

/** The system proxy on Linux and macOS. */
object B {
    fun apply(httpPort: Int, socksPort: Int) {} // pending: area C

    fun restore() {} // pending: area C

    fun restoreOnStartupIfStale() {} // pending: area C
}

/** The system proxy on Windows. */
object at {
    fun apply(httpPort: Int, socksPort: Int) {} // pending: area C

    fun restore() {} // pending: area C

    fun restoreOnStartupIfStale() {} // pending: area C
}
