package llc.itdev.incy.b.d

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import llc.itdev.incy.data.c.b
import llc.itdev.incy.data.c.f
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.Profile
import llc.itdev.incy.service.J

/** The main screen's connection view model: profiles, the selected one, connect and pings. */
class j(private val prefs: PreferencesManager, profileRepository: f, private val subscriptions: b, private val pinger: J) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val profiles: StateFlow<List<Profile>> = profileRepository.b()
    val pings: StateFlow<Map<String, Int>> = pinger.pings

    private val selected = combine(profiles, prefs.flow("selectedProfileId", "")) { list, id -> list.find { it.id == id } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** The profile whose id is selectedProfileId. */
    fun i(): StateFlow<Profile?> = selected

    fun select(profile: Profile) = prefs.applyFlowValue(profile.id)

    suspend fun import(text: String): Profile = subscriptions.import(text)

    /** Connects [config] off the UI thread. */
    fun b(config: Profile) {} // pending: area C

    /** Disconnects when connected, so that a deep link replaces the connection. */
    fun a() {} // pending: area C

    fun disconnect() {} // pending: area C

    fun u() = pinger.pingAll()
}
