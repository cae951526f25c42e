/*
 * Checks single-instance handoff. The first acquire takes the lock and starts listening; a second
 * acquire fails and forwards its arguments, so the link appears on links and showRequests grows.
 */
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
        assertTrue(SingleInstance.acquire(emptyArray()))
        SingleInstance.listen()
        SingleInstance.acceptForwards()
        // The counter is read before the second start, so any later increase comes from it.
        val requests = SingleInstance.showRequests.value
        // The lock is held, so this start hands its arguments to the listener.
        assertFalse(SingleInstance.acquire(arrayOf("--autostart", "incy://import?url=x")))
        assertEquals("incy://import?url=x", withTimeout(5000) { SingleInstance.links().first() })
        withTimeout(5000) { SingleInstance.showRequests.first { it > requests } }
        Unit
    }
}
