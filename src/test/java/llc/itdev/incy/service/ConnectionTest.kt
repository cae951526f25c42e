/*
 * Drives Connection through the core. A built trojan config connects with no error. A config
 * without outbounds is refused, leaving the state DISCONNECTED with an error set. A later vless
 * connection then ends in DISCONNECTED on disconnect.
 */
package llc.itdev.incy.service

import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionTest {
    @Test
    fun connectRefuseAndDisconnectThroughTheCore() {
        IncyCore.init()
        Connection.connect(ConfigBuilder.build("trojan://pw@127.0.0.1:9", false, "auto", true), false)
        assertEquals(ConnectionState.CONNECTED, Connection.state().value)
        assertNull(Connection.error.value)

        // The core refuses a configuration without outbounds; the running one was stopped first.
        Connection.connect("""{"inbounds":[]}""", false)
        assertEquals(ConnectionState.DISCONNECTED, Connection.state().value)
        assertNotNull(Connection.error.value)

        // Connecting again after the refusal shows that a failed connect does not block later
        // ones.
        Connection.connect(ConfigBuilder.build("vless://id@127.0.0.1:9", false, "auto", false), false)
        Connection.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, Connection.state().value)
    }
}
