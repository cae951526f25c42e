/*
 * Owns the connection state as a StateFlow. connect starts either the Windows TUN worker or the
 * in-process core plus the system proxy, and disconnect undoes whichever one is running. Both are
 * synchronized, and connect first disconnects any running connection. Errors go to the error flow
 * and leave the state DISCONNECTED. last keeps the most recent successful config and TUN flag for
 * reconnect.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.platform.SystemProxy
import llc.itdev.incy.platform.WindowsSystemProxy
import llc.itdev.incy.platform.WindowsTunWorker

/** The connection: the core (or the Windows TUN worker) and the system proxy. */
object Connection {
    private val current = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val lastError = MutableStateFlow<String?>(null)
    private var last: Pair<String, Boolean>? = null

    val error: StateFlow<String?> = lastError

    fun state(): StateFlow<ConnectionState> = current

    /** Connects [config]; a running connection is stopped first. */
    @Synchronized
    fun connect(config: String, tun: Boolean) {
        // Any state other than DISCONNECTED, including CONNECTING, gets a full disconnect first.
        if (current.value != ConnectionState.DISCONNECTED) disconnect()
        lastError.value = null
        current.value = ConnectionState.CONNECTING
        try {
            if (tun && OsInfo.isWindows()) {
                WindowsTunWorker.start(config)
            } else {
                val status = IncyCore.start(config)
                check(status == 0) {
                    // A status of 'C' means the configuration was refused. Any other nonzero
                    // status is shown as a character.
                    if (status == 'C'.code) "The core refused this profile's configuration" else "The core could not start (status ${status.toChar()})"
                }
                // The proxy is set only after the core has started. Both apply functions log their
                // own failures, so a proxy failure still ends in CONNECTED.
                if (OsInfo.isWindows()) WindowsSystemProxy.apply(ConfigBuilder.HTTP_PORT, ConfigBuilder.SOCKS_PORT) else SystemProxy.apply(ConfigBuilder.HTTP_PORT, ConfigBuilder.SOCKS_PORT)
            }
            last = config to tun
            current.value = ConnectionState.CONNECTED
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /** A connect that failed before it reached the core, such as a profile with no usable link. */
    fun fail(message: String) {
        AppLog.error("Connection", message)
        lastError.value = message
        current.value = ConnectionState.DISCONNECTED
    }

    @Synchronized
    fun disconnect() {
        if (current.value == ConnectionState.DISCONNECTED) return
        current.value = ConnectionState.DISCONNECTING
        try {
            // Which path to undo is chosen by whether the TUN worker is running, not by the
            // arguments of the last connect.
            if (WindowsTunWorker.isRunning()) {
                WindowsTunWorker.stop()
            } else {
                IncyCore.stop()
                if (OsInfo.isWindows()) WindowsSystemProxy.restore() else SystemProxy.restore()
            }
        } catch (e: Exception) {
            // A failed stop is only logged, and the state still ends DISCONNECTED.
            AppLog.error("Connection", "Stopping failed: ${e.message}")
        }
        current.value = ConnectionState.DISCONNECTED
    }

    /** Wake from sleep: the old tunnel may be dead, so connect again. */
    fun reconnect() {
        val config = last ?: return
        // Reconnects only from CONNECTED, and connect itself disconnects the old tunnel first.
        if (current.value == ConnectionState.CONNECTED) connect(config.first, config.second)
    }
}
