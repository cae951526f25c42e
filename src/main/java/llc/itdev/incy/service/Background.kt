package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.data.c.b
import llc.itdev.incy.data.c.f

/** Profile pings: ms per profile id, -1 when the server does not answer. */
class J(private val profiles: f) {
    private val results = MutableStateFlow<Map<String, Int>>(emptyMap())

    val pings: StateFlow<Map<String, Int>> = results

    fun a() {} // pending: area D

    fun pingAll() {} // pending: area D
}

/** Refreshes the subscriptions every hour. */
class F(private val subscriptions: b) {
    fun a() {} // pending: area D
}
