/*
 * Pings two loopback profiles: one port has a listening socket and the other was just freed. The
 * open port must report a non-negative millisecond count and the closed port -1. The profile file
 * is deleted first so that only these two profiles are pinged.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.domain.model.Profile
import llc.itdev.incy.platform.AppDirs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfilePingTest {
    @Test
    fun anOpenPortGivesMillisecondsAndAClosedOneMinusOne() = runBlocking {
        // Only this test's profiles, all on this machine.
        File(AppDirs.getConfigDir(), "profiles.json").delete()
        val profiles = ProfileRepository()
        val open = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Binding port 0 and closing at once gives a port that was free a moment ago and has no
        // listener.
        val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).run { close(); localPort }
        profiles.add(Profile("open", "Open", null, "trojan://pw@127.0.0.1:${open.localPort}", 1))
        profiles.add(Profile("closed", "Closed", null, "trojan://pw@127.0.0.1:$closedPort", 1))
        val pinger = ProfilePing(profiles)

        pinger.pingAll()
        // pings maps profile ids to results, so waiting for two entries lets both probes finish.
        val pings = withTimeout(10_000) { pinger.pings.first { it.size == 2 } }
        assertTrue(pings.getValue("open") >= 0)
        assertEquals(-1, pings.getValue("closed"))
        // The listener stays open until both results are in.
        open.close()
    }
}
