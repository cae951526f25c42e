package llc.itdev.incy.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import llc.itdev.incy.data.c.b
import llc.itdev.incy.domain.model.Profile

/** Deep links: imports a link's profile, selects it and connects it once the app is ready. */
class g(private val subscriptions: b) {
    private val selected = MutableSharedFlow<String>(replay = 1)
    private var onReady: suspend () -> Unit = {}
    private var onConfig: (Profile) -> Unit = {}

    fun a(onReady: suspend () -> Unit, onConfig: (Profile) -> Unit) {
        this.onReady = onReady
        this.onConfig = onConfig
    }

    fun a(link: String) {} // pending: area B

    fun a(): Flow<String> = selected
}
