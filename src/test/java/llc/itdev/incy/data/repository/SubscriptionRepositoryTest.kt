/*
 * Imports subscriptions from a loopback HTTP server that serves the same two share links either
 * Base64-encoded or plain, then checks the stored content, its reload by a fresh repository, an
 * unchanged profile after a failed refresh, and direct share links. JUnit builds the server, its
 * status field and both repositories anew for each test, and the server is stopped after each one.
 */
package llc.itdev.incy.data.repository

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.remote.HttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SubscriptionRepositoryTest {
    private val links = "vless://id@example.com:443#One\ntrojan://pw@example.com:443#Two"
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/b64") Base64.getEncoder().encode(links.toByteArray()) else links.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val profiles = ProfileRepository()
    private val subscriptions = SubscriptionRepository(profiles, HttpClient())

    @After
    fun stop() = server.stop(0)

    @Test
    fun importFetchesBase64AndPlainSubscriptions() = runBlocking {
        assertEquals(links, subscriptions.import("$base/b64").content)
        assertEquals(links, subscriptions.import("$base/plain").content)
        // A restart reads the stored content back.
        assertEquals(links, ProfileRepository().profiles().value.last().content)
    }

    @Test
    fun anHttpErrorLeavesTheProfileAsItWas() = runBlocking {
        val profile = subscriptions.import("$base/plain")
        // status is read on every request, so only the later refresh gets the 500.
        status = 500
        subscriptions.refresh(profile)
        assertEquals(profile, profiles.profiles().value.first { it.id == profile.id })
    }

    @Test
    fun shareLinksBecomeProfilesAndOtherTextIsRefused() = runBlocking {
        val profile = subscriptions.import("trojan://pw@example.com:443#My%20Server")
        assertEquals("My Server", profile.name)
        assertEquals("trojan://pw@example.com:443#My%20Server", profile.content)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { subscriptions.import("not a link") } }
        // Ends the block with Unit so that the test method returns nothing, as JUnit requires.
        Unit
    }
}
