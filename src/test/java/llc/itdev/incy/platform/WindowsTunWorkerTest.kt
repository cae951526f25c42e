/*
 * Checks that WindowsTunWorker.start throws IllegalStateException on systems other than Windows.
 */
package llc.itdev.incy.platform

import org.junit.Assert.assertThrows
import org.junit.Test

class WindowsTunWorkerTest {
    @Test
    fun startRefusesOffWindows() {
        assertThrows(IllegalStateException::class.java) { WindowsTunWorker.start("""{"outbounds":[]}""") }
    }
}
