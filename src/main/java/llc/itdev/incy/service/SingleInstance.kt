package llc.itdev.incy.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Single instance: the first start holds the lock, later starts hand their arguments to it. */
object G {
    private val links = MutableSharedFlow<String>(extraBufferCapacity = 64)
    private val requests = MutableStateFlow(0)

    /** Counts the requests to show the main window. */
    val showRequests: StateFlow<Int> = requests

    /** True when this is the first instance. */
    fun a(args: Array<String>): Boolean = true // pending: area B

    fun e() {} // pending: area B

    fun d() {} // pending: area B

    fun a(): Flow<String> = links

    fun c() {
        requests.value++
    }
}
