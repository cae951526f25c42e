package llc.itdev.incy.service

import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.j
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionTest {
    @Test
    fun connectRefuseAndDisconnectThroughTheCore() {
        IncyCore.init()
        S.connect(ConfigBuilder.build("trojan://pw@127.0.0.1:9", false, "auto", true), false)
        assertEquals(j.CONNECTED, S.a().value)
        assertNull(S.error.value)

        // The core refuses a configuration without outbounds; the running one was stopped first.
        S.connect("""{"inbounds":[]}""", false)
        assertEquals(j.DISCONNECTED, S.a().value)
        assertNotNull(S.error.value)

        S.connect(ConfigBuilder.build("vless://id@127.0.0.1:9", false, "auto", false), false)
        S.j()
        assertEquals(j.DISCONNECTED, S.a().value)
    }
}
