package llc.itdev.incy.service

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import llc.itdev.incy.platform.AppDirs

/** Single instance: the first start holds the lock, later starts hand their arguments to it. */
object SingleInstance {
    // Buffered until Main's collector starts, so no forwarded link is lost.
    private val links = Channel<String>(Channel.UNLIMITED)
    private val requests = MutableStateFlow(0)
    private var lock: FileLock? = null
    private var server: ServerSocket? = null
    private val portFile get() = File(AppDirs.getCacheDir(), "instance.port")

    /** Counts the requests to show the main window. */
    val showRequests: StateFlow<Int> = requests

    /** True when this is the first instance; else the arguments went to the running one. */
    fun acquire(args: Array<String>): Boolean {
        AppDirs.getCacheDir().mkdirs()
        val channel = FileChannel.open(
            File(AppDirs.getCacheDir(), "instance.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        val held = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (held != null) {
            lock = held
            // A port left by an earlier run must not take the forwards of this one.
            portFile.delete()
            return true
        }
        channel.close()
        forward(args)
        return false
    }

    // The first instance may still be starting: retry while its port is missing or refuses.
    private fun forward(args: Array<String>) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use { socket ->
                    socket.getOutputStream().bufferedWriter().apply {
                        args.forEach { write(it); newLine() }
                        flush()
                    }
                }
                return
            } catch (e: Exception) {
                if (System.currentTimeMillis() > deadline) {
                    AppLog.warn("SingleInstance", "The running instance did not answer: ${e.message}")
                    return
                }
                Thread.sleep(200)
            }
        }
    }

    /** Opens the loopback listener and writes its port. */
    fun listen() {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        portFile.writeText(socket.localPort.toString())
    }

    /** Accepts forwarded arguments: links go to [links], and each forward asks for the window. */
    fun acceptForwards() {
        val socket = server ?: return
        Thread {
            while (true) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                try {
                    client.use { it.getInputStream().bufferedReader().readLines() }
                        .filter { "://" in it }
                        .forEach { links.trySend(it) }
                } catch (e: IOException) {
                    AppLog.warn("SingleInstance", "Forward failed: ${e.message}")
                }
                requestShow()
            }
        }.apply { isDaemon = true; start() }
    }

    fun links(): Flow<String> = links.receiveAsFlow()

    fun requestShow() {
        requests.value++
    }
}
