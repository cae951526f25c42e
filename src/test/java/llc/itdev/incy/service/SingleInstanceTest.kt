package llc.itdev.incy.service

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SingleInstanceTest {
    @Test
    fun aSecondStartForwardsItsLinksAndAsksForTheWindow() = runBlocking {
        assertTrue(G.a(emptyArray()))
        G.e()
        G.d()
        val requests = G.showRequests.value
        // The lock is held, so this start hands its arguments to the listener.
        assertFalse(G.a(arrayOf("--autostart", "incy://import?url=x")))
        assertEquals("incy://import?url=x", withTimeout(5000) { G.a().first() })
        withTimeout(5000) { G.showRequests.first { it > requests } }
        Unit
    }
}
