/*
 * Runs in the elevated worker process. It checks its argument, opens the named pipe, and verifies
 * that the pipe's server is the pid it was given. It then reads a magic line, three sizes, the
 * config and the two geodata files. It starts the core and answers with one status byte. It then
 * blocks until the pipe closes, stops the core and cleans up.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import llc.itdev.incy.core.IncyCore

/**
 * The worker side of WindowsTunWorker's pipe: the elevated process that runs the core in TUN mode.
 * It reads what WindowsTunWorker.startLease writes, answers with one status byte, and keeps the
 * core running until the app closes the pipe.
 */
object TunWorkerProcess {
    private const val FLAG = "--worker-win-tun-v1"
    private val MAGIC = "INCY-WORKER/1\n".toByteArray(Charsets.US_ASCII)

    fun requested(args: Array<String>) = args.firstOrNull() == FLAG

    fun run(args: Array<String>) {
        check(OsInfo.isWindows()) { "The Windows TUN worker runs only on Windows" }
        val parts = args.getOrNull(1)?.split(':')
        // toUIntOrNull rejects signs and values above the unsigned 32-bit range. toInt keeps the
        // bits, so a large pid still compares equal to the IntByReference value.
        val serverPid = parts?.getOrNull(0)?.toUIntOrNull()?.toInt()
        // The argument must have exactly two parts, and the nonce must be exactly 32 lowercase hex
        // digits.
        val nonce = parts?.getOrNull(1)?.takeIf { parts.size == 2 && it.matches(Regex("[0-9a-f]{32}")) }
        require(serverPid != null && nonce != null) { "Invalid Windows TUN worker argument" }
        // GENERIC_READ | GENERIC_WRITE, OPEN_EXISTING
        val pipe = kernel.CreateFileW(WString("""\\.\pipe\incy-tun-$nonce"""), 0xC0000000.toInt(), 0, null, 3, 0, null)
        // A null handle or -1 (INVALID_HANDLE_VALUE) means the open failed.
        check(Pointer.nativeValue(pipe).let { it != 0L && it != -1L }) { "Could not open the INCY Windows TUN pipe" }
        var assets: File? = null
        try {
            val server = IntByReference()
            // Checking the server pid means only the process named on the command line can feed
            // this worker a config.
            check(kernel.GetNamedPipeServerProcessId(pipe, server) != 0 && server.value == serverPid) {
                "Unexpected server on the INCY Windows TUN pipe"
            }
            check(read(pipe, MAGIC.size).contentEquals(MAGIC)) { "Not an INCY worker request" }
            // ByteBuffer reads big-endian by default, so the 12 bytes are the config size, then
            // the geoip.dat size, then the geosite.dat size.
            val header = ByteBuffer.wrap(read(pipe, 12))
            val sizes = IntArray(3) { header.int }
            val config = String(read(pipe, sizes[0]), Charsets.UTF_8)
            val geodata = listOf("geoip.dat", "geosite.dat").mapIndexed { index, name -> name to read(pipe, sizes[index + 1]) }
            // Empty geodata means the worker's own folder already holds the files.
            assets = if (geodata.any { it.second.isNotEmpty() }) Files.createTempDirectory("incy-geo").toFile() else null
            geodata.filter { it.second.isNotEmpty() }.forEach { (name, bytes) -> File(assets, name).writeBytes(bytes) }
            // With no files sent, the core's asset folder is the running executable's folder, or
            // the current folder when the command is unknown.
            IncyCore.init(assets?.path ?: File(ProcessHandle.current().info().command().orElse(".")).absoluteFile.parent)
            val status = IncyCore.start(config)
            // Success is sent as 'R', and any other status goes out as its low byte.
            write(pipe, if (status == 0) 'R'.code else status)
            if (status != 0) return
            // The app closes the pipe to stop the tunnel: a read fails then.
            Memory(1).use { buffer -> while (kernel.ReadFile(pipe, buffer, 1, IntByReference(), null) != 0) Unit }
            IncyCore.stop()
        } finally {
            kernel.CloseHandle(pipe)
            // The temporary geodata folder is removed on every exit path, including a failed
            // start.
            assets?.deleteRecursively()
        }
    }

    /**
     * Loops until size bytes have arrived, because a pipe read may return fewer. A failed or
     * zero-byte read throws, and a zero size returns an empty array without reading.
     */
    private fun read(pipe: Pointer, size: Int): ByteArray {
        if (size == 0) return ByteArray(0)
        return Memory(size.toLong()).use { buffer ->
            var offset = 0
            val count = IntByReference()
            while (offset < size) {
                // share(offset) points each read at the unfilled tail of the buffer.
                check(kernel.ReadFile(pipe, buffer.share(offset.toLong()), size - offset, count, null) != 0 && count.value > 0) {
                    "The INCY Windows TUN request ended early"
                }
                offset += count.value
            }
            buffer.getByteArray(0, size)
        }
    }

    private fun write(pipe: Pointer, status: Int) = Memory(1).use { buffer ->
        buffer.setByte(0, status.toByte())
        check(kernel.WriteFile(pipe, buffer, 1, IntByReference(), null) != 0) { "Could not answer the INCY app" }
    }

    private interface Kernel : StdCallLibrary {
        fun CreateFileW(name: WString, access: Int, share: Int, security: Pointer?, disposition: Int, flags: Int, template: Pointer?): Pointer
        fun GetNamedPipeServerProcessId(pipe: Pointer, pid: IntByReference): Int
        fun ReadFile(handle: Pointer, buffer: Pointer, size: Int, count: IntByReference, overlapped: Pointer?): Int
        fun WriteFile(handle: Pointer, buffer: Pointer, size: Int, count: IntByReference, overlapped: Pointer?): Int
        fun CloseHandle(handle: Pointer?): Int
    }

    private val kernel: Kernel by lazy { Native.load("kernel32", Kernel::class.java) }
}
