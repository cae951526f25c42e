package llc.itdev.incy.platform

/** The worker side of WindowsTunWorker's pipe: the elevated process that runs the core in TUN mode. */
object ap {
    private const val FLAG = "--worker-win-tun-v1"

    fun requested(args: Array<String>) = args.firstOrNull() == FLAG

    fun run(args: Array<String>) {
        check(I.isWindows()) { "The Windows TUN worker runs only on Windows" }
        // pending: area C
    }
}
