/*
 * Launches an elevated helper executable on Windows and hands it a routing configuration over a
 * private named pipe, keeping the launched process as the single active lease. start strips "log"
 * keys from the JSON config and checks the ownership and ACLs of the install tree. startLease then
 * creates the pipe, launches the worker, confirms that the pipe client is that exact process, and
 * streams a magic line, a 12-byte size header, the config and optional geodata. It finishes by
 * reading a one-byte status. stop closes the pipe and waits for the process to exit, and every
 * public method synchronizes on the object, so running only changes under that lock.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONObject

object WindowsTunWorker {
    /**
     * Always the first bytes written on the pipe, ahead of the size header.
     */
    private val MAGIC = "INCY-WORKER/1\n".toByteArray(Charsets.US_ASCII)
    private const val MAX_CONFIG = 16 * 1024 * 1024
    /**
     * Geodata files are read up to MAX_GEODATA + 1 bytes, so an oversized file is detected without
     * reading all of it.
     */
    private const val MAX_GEODATA = 32 * 1024 * 1024
    private const val START_TIMEOUT_MS = 25_000L
    /**
     * Passed straight to WaitForSingleObject as milliseconds, so it is an Int. START_TIMEOUT_MS is
     * a Long because it is multiplied into nanoseconds.
     */
    private const val STOP_TIMEOUT_MS = 15_000

    /**
     * Set as soon as the worker process handle exists and cleared only when stop sees the process
     * exit. It is read and written only inside synchronized members.
     */
    private var running: Lease? = null

    @Synchronized
    fun start(config: String) {
        check(OsInfo.isWindows())
        // Any previous lease is torn down first. If the old worker does not exit within
        // STOP_TIMEOUT_MS, the exception aborts this start.
        stop()
        // The install is checked before the config is parsed, so a bad install fails before any
        // elevation prompt appears.
        val worker = trustedWorker()
        val json = JSONObject(config)
        // Keys are copied into a list before removal so the JSON object is not changed while it is
        // being iterated. The match ignores case, so "LOG" and "Log" are removed too.
        for (key in json.keys().asSequence().filter { it.equals("log", true) }.toList()) json.remove(key)
        val value = json.toString()
        val bytes = value.toByteArray()
        try {
            // An empty config, one over 16 MiB, or one with a NUL byte is rejected before anything
            // is launched.
            require(bytes.isNotEmpty() && bytes.size <= MAX_CONFIG && 0.toByte() !in bytes) {
                "Invalid INCY worker configuration size"
            }
            startLease(worker, bytes, geodata(worker.parentFile))
        } finally {
            // Runs on success and failure alike, so the encoded config is zeroed once it has been
            // copied to the pipe.
            bytes.fill(0)
        }
    }

    @Synchronized
    fun isRunning() = running?.let { it.pipe != null && it.process.isAlive() } ?: false

    @Synchronized
    fun stop() {
        val lease = running ?: return
        // The pipe is closed before the wait. A timeout or failed wait throws and leaves running
        // set with a null pipe, so a later stop repeats only the wait, because close ignores null.
        lease.pipe.close()
        lease.pipe = null
        if (kernel.WaitForSingleObject(lease.process, STOP_TIMEOUT_MS) != 0) {
            throw IllegalStateException("The INCY Windows TUN worker is still shutting down")
        }
        lease.process.close()
        running = null
    }

    private fun geodata(bundled: File): List<ByteArray> {
        val source = File(AppDirs.geoAssetsPath).canonicalFile
        // When the configured asset folder is the worker's own directory, two empty arrays are
        // returned, so both geodata sizes in the header are 0 and nothing extra is sent.
        if (source == bundled.canonicalFile) return List(2) { ByteArray(0) }
        return listOf("geoip.dat", "geosite.dat").map { name ->
            val file = File(source, name)
            // A missing file becomes an empty array, which is sent as size 0 and skipped when
            // writing.
            if (!file.isFile) return@map ByteArray(0)
            val bytes = file.inputStream().use { it.readNBytes(MAX_GEODATA + 1) }
            check(bytes.size <= MAX_GEODATA) { "A routing data file exceeds the Windows TUN size limit" }
            bytes
        }
    }

    private fun startLease(worker: File, bytes: ByteArray, geodata: List<ByteArray>) {
        // 32 random hex characters, which give each start its own pipe name.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val pipe = pipe(nonce)
        var success = false
        try {
            // The result of this first poll is ignored, but any pipe error other than connected or
            // listening aborts before the elevation prompt.
            connected(pipe)
            // The argument carries this process id as an unsigned number plus the nonce, as
            // "pid:nonce".
            val launched = elevate(worker, "--worker-win-tun-v1 ${kernel.GetCurrentProcessId().toUInt()}:$nonce")
            // From here on the lease owns the pipe and the process. A failure calls stop() instead
            // of closing only the pipe in finally.
            running = Lease(pipe, launched)
            success = true
            val pid = kernel.GetProcessId(launched)
            if (pid == 0) throw IllegalStateException("Could not identify the INCY Windows TUN worker")
            // One deadline covers connecting, every write and the status wait: 25_000 ms becomes
            // 25_000_000_000 ns after now.
            val deadline = System.nanoTime() + START_TIMEOUT_MS * 1_000_000L
            awaitWorker(launched, deadline) { connected(pipe) }
            val actual = IntByReference()
            // Fails unless the pipe's client is the launched process, so a different process that
            // opened the pipe name is refused.
            if (kernel.GetNamedPipeClientProcessId(pipe, actual) == 0 || pid != actual.value) {
                throw IllegalStateException("Unexpected peer on the INCY Windows TUN pipe")
            }
            pipe.write(launched, deadline, MAGIC)
            // Three big-endian ints, ByteBuffer's default order: config length, then the first and
            // second geodata lengths, for example 1200, 0, 0.
            pipe.write(
                launched,
                deadline,
                ByteBuffer.allocate(12)
                    .putInt(bytes.size).putInt(geodata[0].size).putInt(geodata[1].size)
                    .array(),
            )
            pipe.write(launched, deadline, bytes)
            // Empty geodata is skipped because the header already announced size 0 for it.
            geodata.filter { it.isNotEmpty() }.forEach { pipe.write(launched, deadline, it) }
            // Polls until at least one byte is available, so the ReadFile below is only reached
            // once the status byte has arrived.
            awaitWorker(launched, deadline) {
                val available = IntByReference()
                kernel.PeekNamedPipe(pipe, null, 0, null, available, null) != 0 && available.value > 0
            }
            Memory(1).use { status ->
                val read = IntByReference()
                check(kernel.ReadFile(pipe, status, 1, read, null) != 0 && read.value == 1) {
                    "The INCY Windows TUN worker returned no startup status"
                }
                // Only 'R' counts as success. Every other byte, including unknown ones, ends
                // startup with an exception, which the catch turns into a stop.
                when (status.getByte(0).toInt().toChar()) {
                    'R' -> Unit
                    'C' -> throw IllegalStateException("This configuration uses features unavailable in Windows TUN. Use local proxy mode for this profile.")
                    'L' -> throw IllegalStateException("Windows could not load Wintun. Reinstall INCY for your Windows architecture.")
                    'A' -> throw IllegalStateException("Windows could not create the Wintun adapter. Restart Windows and try again.")
                    'W' -> throw IllegalStateException("Windows could not apply the TUN leak-protection filters. Disconnect other VPNs and try again.")
                    else -> throw IllegalStateException("Ferrum could not start the Windows TUN adapter")
                }
            }
        } catch (exception: Exception) {
            // Only once the lease is recorded. An error from stop() is attached as suppressed, so
            // the caller still sees the original failure.
            if (success) runCatching { stop() }.exceptionOrNull()?.let(exception::addSuppressed)
            throw exception
        } finally {
            // Before the lease exists, this method owns the pipe handle and must close it itself.
            if (!success) pipe.close()
        }
    }

    private fun pipe(nonce: String): Pointer {
        val descriptor = PointerByReference()
        // The SDDL text is parsed with revision 1 into a descriptor that Windows allocates. It is
        // freed with LocalFree right after the pipe is created.
        check(
            security.ConvertStringSecurityDescriptorToSecurityDescriptorW(
                WString("D:P(A;;GA;;;SY)(A;;GRGW;;;BA)(A;;GA;;;OW)"),
                1,
                descriptor,
                null,
            ) != 0
        ) { "Could not initialize INCY Windows TUN pipe security" }
        // Lays out SECURITY_ATTRIBUTES: the length at offset 0, the descriptor pointer at one
        // pointer width, and the inherit flag left 0 by clear(). On 64-bit that is offsets 0, 8
        // and 16, a size of 24.
        Memory(Native.POINTER_SIZE.toLong() * 3L).use { attributes ->
            attributes.clear()
            attributes.setInt(0, attributes.size().toInt())
            attributes.setPointer(Native.POINTER_SIZE.toLong(), descriptor.value)
            try {
                // One instance with 64 KiB in and out buffers. A failed create yields a handle
                // that valid() rejects, which triggers the check.
                return kernel.CreateNamedPipeW(
                    WString("$PIPE_ROOT$nonce"),
                    3 or 0x80000,
                    9,
                    1,
                    65536,
                    65536,
                    0,
                    attributes,
                ).also { check(it.valid()) { "Could not open the INCY Windows TUN pipe" } }
            } finally {
                kernel.LocalFree(descriptor.value)
            }
        }
    }

    /**
     * Returns true when a client is connected, either through this call or earlier, and false
     * while the pipe is still listening. Any other state, such as a client that already
     * disconnected, throws.
     */
    private fun connected(pipe: Pointer) = when {
        kernel.ConnectNamedPipe(pipe, null) != 0 -> true
        Native.getLastError() == ERROR_PIPE_CONNECTED -> true
        Native.getLastError() == ERROR_PIPE_LISTENING -> false
        else -> throw IllegalStateException("The INCY Windows TUN pipe disconnected")
    }

    private fun elevate(worker: File, parameters: String): Pointer {
        // The hidden window (show = 0) and the "runas" verb go to ShellExecuteExW. length must
        // hold the structure's native size.
        val execution = ShellExecuteInfo().apply {
            mask = 0x540
            verb = WString("runas")
            file = WString(worker.absolutePath)
            this.parameters = WString(parameters)
            directory = WString(worker.parent)
            show = 0
            length = size()
        }
        // COM is uninitialized only if this call returned a non-negative HRESULT, so every
        // successful initialization is balanced and a failed one is not.
        val initialized = ole.CoInitializeEx(null, 0x2 or 0x4)
        try {
            if (shell.ShellExecuteExW(execution) == 0) {
                // ERROR_CANCELLED is reported when the user declines the elevation prompt.
                if (Native.getLastError() == ERROR_CANCELLED) {
                    throw IllegalStateException("Windows TUN authorization was cancelled")
                }
                throw IllegalStateException("Windows could not start the INCY TUN worker")
            }
            // A null or invalid process handle counts as failure. The returned handle belongs to
            // the lease and is closed in stop.
            return execution.process?.takeIf { it.valid() }
                ?: throw IllegalStateException("Windows did not return the INCY TUN worker handle")
        } finally {
            if (initialized >= 0) ole.CoUninitialize()
        }
    }

    /**
     * Polls every 10 ms. Liveness is checked before the deadline, so a worker that died is
     * reported as exited. Comparing the difference against 0 stays correct if nanoTime wraps.
     */
    private fun awaitWorker(process: Pointer, deadline: Long, operation: () -> Boolean) {
        while (!operation()) {
            if (!process.isAlive()) throw IllegalStateException("The INCY Windows TUN worker exited during startup")
            check(System.nanoTime() - deadline < 0) { "The INCY Windows TUN worker did not respond in time" }
            Thread.sleep(10)
        }
    }

    /**
     * Copies through a native buffer of at most 64 KiB and advances by the count actually written.
     * For example, 150_000 bytes go out as chunks of 65536, 65536 and 18928, or more chunks if
     * writes are partial.
     */
    private fun Pointer.write(process: Pointer, deadline: Long, bytes: ByteArray) =
        Memory(minOf(bytes.size, 65536).toLong()).use { buffer ->
            try {
                var offset = 0
                val written = IntByReference()
                while (offset < bytes.size) {
                    val chunk = minOf(bytes.size - offset, buffer.size().toInt())
                    buffer.write(0, bytes, offset, chunk)
                    while (true) {
                        written.value = 0
                        // A write that fails with ERROR_NO_DATA, or succeeds with 0 bytes, is
                        // retried after 10 ms until the deadline passes or the process dies. Any
                        // other failure aborts.
                        val success = kernel.WriteFile(this, buffer, chunk, written, null) != 0
                        if (!success && Native.getLastError() != ERROR_NO_DATA) {
                            throw IllegalStateException("The INCY Windows TUN request was interrupted")
                        }
                        if (success && written.value > 0) break
                        if (!process.isAlive()) throw IllegalStateException("The INCY Windows TUN worker exited during startup")
                        check(System.nanoTime() - deadline < 0) { "The INCY Windows TUN worker did not respond in time" }
                        Thread.sleep(10)
                    }
                    offset += written.value
                    check(System.nanoTime() - deadline < 0) { "The INCY Windows TUN request timed out" }
                }
            } finally {
                // The native buffer is zeroed so config and geodata bytes do not stay in it.
                buffer.clear()
            }
        }

    /**
     * A zero-timeout wait returns WAIT_TIMEOUT (258) while the process has not exited. Any other
     * result counts as not alive.
     */
    private fun Pointer.isAlive() = kernel.WaitForSingleObject(this, 0) == 258

    private fun Pointer?.close() {
        if (valid()) kernel.CloseHandle(this)
    }

    /**
     * Both 0 and -1 are treated as invalid handles.
     */
    private fun Pointer?.valid() = Pointer.nativeValue(this).let { it != 0L && it != -1L }

    /**
     * The current executable must exactly match the expected path under Program Files, ignoring
     * case, so an unknown command ("") fails. Every directory down to bin and each listed binary
     * must then pass trustedEntry, and any failure yields MISSING_INSTALL.
     */
    private fun trustedWorker(): File {
        val root = programFiles()
        val install = File(root, "INCY")
        val application = File(install, "incy.exe")
        val current = ProcessHandle.current().info().command().orElse("")
        check(current.equals(application.absolutePath, ignoreCase = true)) { MISSING_INSTALL }
        val gui = File(install, "app")
        val resources = File(gui, "resources")
        val bin = File(resources, "bin")
        val worker = File(bin, "incy-worker.exe")
        val trusted = listOf(root, install, gui, resources, bin).all { it.trustedEntry(DIRECTORY) } &&
            listOf(
                application,
                worker,
                File(bin, "incycore.dll"),
                File(bin, "wintun.dll"),
            ).all { it.trustedEntry(0) }
        check(trusted) { MISSING_INSTALL }
        return worker
    }

    /**
     * Builds the known-folder GUID as a 32-bit field, two 16-bit fields and eight bytes. The
     * returned path is copied into a File and then freed with CoTaskMemFree.
     */
    private fun programFiles(): File = Memory(16).use { id ->
        // FOLDERID_ProgramFiles
        id.setInt(0, 0x905e63b6.toInt())
        id.setShort(4, 0xc1bf.toShort())
        id.setShort(6, 0x494e.toShort())
        id.write(8, byteArrayOf(0xb2.toByte(), 0x9c.toByte(), 0x65, 0xb7.toByte(), 0x32, 0xd3.toByte(), 0xd2.toByte(), 0x1a), 0, 8)
        val value = PointerByReference()
        check(shell.SHGetKnownFolderPath(id, 0x4000, null, value) == 0 && value.value != null) { MISSING_INSTALL }
        try {
            File(value.value.getWideString(0))
        } finally {
            ole.CoTaskMemFree(value.value)
        }
    }

    /**
     * expectedAttributes is DIRECTORY for folders and 0 for files and is compared against the
     * masked directory bit only. After that, the owner and DACL must pass the checks below.
     */
    private fun File.trustedEntry(expectedAttributes: Int): Boolean {
        val path = WString(absolutePath)
        val attributes = kernel.GetFileAttributesW(path)
        // Reject reparse points and entries of the wrong kind (file vs. directory)
        if (attributes == -1 || attributes and 0x400 != 0 ||
            attributes and 0x10 != expectedAttributes
        ) return false
        val owner = PointerByReference()
        val acl = PointerByReference()
        val descriptor = PointerByReference()
        if (security.GetNamedSecurityInfoW(
                path, 1,
                0x1 or 0x4,
                owner, null, acl, null, descriptor,
            ) != 0
        ) return false
        return try {
            val dacl = acl.value ?: return false
            val ace = PointerByReference()
            // The ACE count is the unsigned 16-bit field at offset 4 of the ACL header. The owner
            // must be trusted, and every ACE must pass, so an empty DACL depends on the owner
            // alone.
            owner.value.trustedSid() && (0 until (dacl.getShort(4).toInt() and 0xffff)).all { index ->
                if (security.GetAce(dacl, index, ace) == 0) return@all false
                // ACE type 1 denies access, type 0 grants it; anything else is rejected
                when (ace.value.getByte(0).toInt()) {
                    1 -> true
                    0 -> {
                        // An allowed ACE passes if its access mask at offset 4 has none of the
                        // WRITES bits, if its SID (at offset 8) is trusted, or if it is
                        // inherit-only and of well-known SID type 3.
                        val inheritOnly = ace.value.getByte(1).toInt() and 0x08 != 0
                        val sid = ace.value.share(8)
                        ace.value.getInt(4) and WRITES == 0 || sid.trustedSid() ||
                            inheritOnly && security.IsWellKnownSid(sid, 3) != 0
                    }
                    else -> false
                }
            }
        } finally {
            // The owner and DACL pointers point into this descriptor, so neither may be used after
            // it is freed.
            kernel.LocalFree(descriptor.value)
        }
    }

    /**
     * A SID is trusted when it is either of two well-known SID types or equals the
     * TRUSTED_INSTALLER SID. The converted SID is always freed.
     */
    private fun Pointer?.trustedSid(): Boolean {
        if (this == null) return false
        if (security.IsWellKnownSid(this, 22) != 0 || security.IsWellKnownSid(this, 26) != 0) return true
        val trusted = PointerByReference()
        if (security.ConvertStringSidToSidW(WString(TRUSTED_INSTALLER), trusted) == 0) return false
        return try {
            security.EqualSid(this, trusted.value) != 0
        } finally {
            kernel.LocalFree(trusted.value)
        }
    }

    /**
     * pipe is mutable so stop can null it after closing while keeping the process handle for a
     * repeated wait.
     */
    private data class Lease(var pipe: Pointer?, val process: Pointer)

    /**
     * JNA marshals the fields in this order, which must match the native SHELLEXECUTEINFOW layout.
     */
    @Structure.FieldOrder("length", "mask", "hwnd", "verb", "file", "parameters", "directory", "show", "instance", "idList", "className", "classKey", "hotKey", "iconOrMonitor", "process")
    class ShellExecuteInfo : Structure() {
        @JvmField var length = 0
        @JvmField var mask = 0
        @JvmField var hwnd: Pointer? = null
        @JvmField var verb: WString? = null
        @JvmField var file: WString? = null
        @JvmField var parameters: WString? = null
        @JvmField var directory: WString? = null
        @JvmField var show = 0
        @JvmField var instance: Pointer? = null
        @JvmField var idList: Pointer? = null
        @JvmField var className: WString? = null
        @JvmField var classKey: Pointer? = null
        @JvmField var hotKey = 0
        @JvmField var iconOrMonitor: Pointer? = null
        @JvmField var process: Pointer? = null
    }

    /**
     * Most functions return a Win32 BOOL as Int, where nonzero means success. Callers read the
     * error code through Native.getLastError.
     */
    private interface Kernel : StdCallLibrary {
        fun GetCurrentProcessId(): Int
        fun GetProcessId(process: Pointer): Int
        fun CloseHandle(handle: Pointer?): Int
        fun WaitForSingleObject(objectHandle: Pointer, milliseconds: Int): Int
        fun CreateNamedPipeW(name: WString, openMode: Int, pipeMode: Int, instances: Int, outSize: Int, inSize: Int, timeout: Int, securityAttributes: Pointer?): Pointer
        fun ConnectNamedPipe(pipe: Pointer, overlapped: Pointer?): Int
        fun GetNamedPipeClientProcessId(pipe: Pointer, pid: IntByReference): Int
        fun PeekNamedPipe(pipe: Pointer, buffer: Pointer?, size: Int, read: IntByReference?, available: IntByReference?, left: IntByReference?): Int
        fun ReadFile(handle: Pointer, buffer: Pointer, size: Int, count: IntByReference, overlapped: Pointer?): Int
        fun WriteFile(handle: Pointer, buffer: Pointer, size: Int, count: IntByReference, overlapped: Pointer?): Int
        fun GetFileAttributesW(name: WString): Int
        fun LocalFree(memory: Pointer?): Pointer?
    }

    private interface Shell : StdCallLibrary {
        fun ShellExecuteExW(execution: ShellExecuteInfo): Int
        fun SHGetKnownFolderPath(folder: Pointer, flags: Int, token: Pointer?, path: PointerByReference): Int
    }

    private interface Ole : StdCallLibrary {
        fun CoInitializeEx(reserved: Pointer?, flags: Int): Int
        fun CoUninitialize()
        fun CoTaskMemFree(pointer: Pointer?)
    }

    private interface Security : StdCallLibrary {
        fun ConvertStringSecurityDescriptorToSecurityDescriptorW(text: WString, revision: Int, output: PointerByReference, size: IntByReference?): Int
        fun GetNamedSecurityInfoW(name: WString, objectType: Int, flags: Int, owner: PointerByReference?, group: PointerByReference?, dacl: PointerByReference?, sacl: PointerByReference?, descriptor: PointerByReference?): Int
        fun ConvertStringSidToSidW(text: WString, sid: PointerByReference): Int
        fun IsWellKnownSid(sid: Pointer?, type: Int): Int
        fun EqualSid(a: Pointer?, b: Pointer?): Int
        fun GetAce(acl: Pointer, index: Int, ace: PointerByReference): Int
    }

    /**
     * Libraries load lazily on first use, so the platform check in start runs before any native
     * library is loaded.
     */
    private val kernel: Kernel by lazy { Native.load("kernel32", Kernel::class.java) }
    private val security: Security by lazy { Native.load("advapi32", Security::class.java) }
    private val shell: Shell by lazy { Native.load("shell32", Shell::class.java) }
    private val ole: Ole by lazy { Native.load("ole32", Ole::class.java) }
    private const val PIPE_ROOT = """\\.\pipe\incy-tun-"""
    private const val MISSING_INSTALL = "Windows TUN requires INCY installed in the standard Program Files location. Install INCY or use local proxy mode."
    private const val TRUSTED_INSTALLER = "S-1-5-80-956008885-3418522649-1831038044-1853292631-2271478464"
    private const val DIRECTORY = 0x10
    private const val WAIT_TIMEOUT = 258
    private const val ERROR_CANCELLED = 1223
    private const val ERROR_NO_DATA = 232
    private const val ERROR_PIPE_CONNECTED = 535
    private const val ERROR_PIPE_LISTENING = 536
    private const val WRITES = 0x500D0156
}
