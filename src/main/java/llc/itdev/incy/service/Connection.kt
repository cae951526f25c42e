package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.domain.model.j

/** The connection: the core (or the Windows TUN worker) and the system proxy. */
object S {
    private val state = MutableStateFlow(j.DISCONNECTED)
    private val lastError = MutableStateFlow<String?>(null)

    val error: StateFlow<String?> = lastError

    fun a(): StateFlow<j> = state

    fun connect(config: String, tun: Boolean) {} // pending: area C

    fun j() {} // pending: area C

    fun f() {} // pending: area C
}
