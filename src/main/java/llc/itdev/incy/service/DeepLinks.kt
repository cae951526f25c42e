package llc.itdev.incy.service

import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Profile

/** Deep links: imports a link's profile, selects it and connects it once the app is ready. */
class DeepLinks(private val subscriptions: SubscriptionRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Replays the last id: Main starts collecting after the start-up links were handed in.
    private val selected = MutableSharedFlow<String>(replay = 1)
    private var onReady: suspend () -> Unit = {}
    private var onConfig: (Profile) -> Unit = {}

    fun setHandlers(onReady: suspend () -> Unit, onConfig: (Profile) -> Unit) {
        this.onReady = onReady
        this.onConfig = onConfig
    }

    /** incy://import?url=<encoded link or URL>, or a share link as it is. */
    fun handle(link: String) {
        scope.launch {
            try {
                val text = if (link.startsWith(IMPORT)) URLDecoder.decode(link.removePrefix(IMPORT), Charsets.UTF_8) else link
                val profile = subscriptions.import(text)
                selected.emit(profile.id)
                onReady()
                onConfig(profile)
            } catch (e: Exception) {
                AppLog.warn("DeepLink", "Dropped $link: ${e.message}")
            }
        }
    }

    fun selectedProfileIds(): Flow<String> = selected

    private companion object {
        const val IMPORT = "incy://import?url="
    }
}
