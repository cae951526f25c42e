package llc.itdev.incy.service

import java.net.URLEncoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeepLinkTest {
    @Test
    fun importsEmitsTheIdAndConnectsOnlyWhenReady() = runBlocking {
        val profiles = ProfileRepository()
        val handler = DeepLinks(SubscriptionRepository(profiles, HttpClient()))
        val ready = CompletableDeferred<Unit>()
        val connected = CompletableDeferred<Profile>()
        // The first handler suspends on ready, so connecting waits until the test completes it;
        // the second records the profile passed to connect.
        handler.setHandlers({ ready.await() }) { connected.complete(it) }

        val link = "vless://id@example.com:443#Deep"
        handler.handle("incy://import?url=" + URLEncoder.encode(link, Charsets.UTF_8))
        val id = withTimeout(5000) { handler.selectedProfileIds().first() }
        assertEquals(link, profiles.profiles().value.first { it.id == id }.content)
        // The pause gives a premature connect time to happen before the check that none did.
        delay(200)
        assertNull(connected.takeIf { it.isCompleted })
        ready.complete(Unit)
        assertEquals(id, withTimeout(5000) { connected.await() }.id)
    }
}
