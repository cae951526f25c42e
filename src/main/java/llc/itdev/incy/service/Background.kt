/*
 * Runs two background loops. ProfilePing measures the TCP connect time to each profile's server
 * and publishes the results as a map. SubscriptionRefresh asks SubscriptionRepository to refresh
 * stale subscriptions every hour. Each start is synchronized and launches its loop only once, and
 * the first pass waits a full interval.
 */
package llc.itdev.incy.service

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Profile

/** Profile pings: ms per profile id, -1 when the server does not answer. */
class ProfilePing(private val profiles: ProfileRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val results = MutableStateFlow<Map<String, Int>>(emptyMap())
    private var loop: Job? = null

    val pings: StateFlow<Map<String, Int>> = results

    /** Pings every profile every 10 minutes; the launch ping is pingOnLaunch's. */
    @Synchronized
    fun start() {
        if (loop == null) {
            loop = scope.launch {
                while (true) {
                    delay(10 * 60 * 1000L)
                    ping()
                }
            }
        }
    }

    fun pingAll() {
        scope.launch { ping() }
    }

    private suspend fun ping() = coroutineScope {
        // All profiles are pinged at the same time, each in its own async on the IO scope.
        val measured = profiles.profiles().value.map { async { it.id to ms(it) } }.awaitAll()
        // Results are merged into the map, so the ids of removed profiles keep their last value.
        results.update { it + measured }
    }

    // The TCP connect time to the profile's server.
    private fun ms(profile: Profile): Int {
        // A profile with no content, or with no endpoint found, gets -1 without any connect.
        val (host, port) = profile.content?.let(ConfigBuilder::endpoint) ?: return -1
        return try {
            val start = System.nanoTime()
            // A 5000 ms timeout, a refused connection or an unresolved host all raise IOException
            // and give -1.
            Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
            ((System.nanoTime() - start) / 1_000_000).toInt()
        } catch (e: IOException) {
            -1
        }
    }
}

/** Refreshes the subscriptions every hour. */
class SubscriptionRefresh(private val subscriptions: SubscriptionRepository) {
    private var loop: Job? = null

    @Synchronized
    fun start() {
        if (loop == null) {
            loop = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                while (true) {
                    delay(60 * 60 * 1000L)
                    subscriptions.refreshStale()
                }
            }
        }
    }
}
