/*
 * Links the main screen to the profile repository, subscription import, the pinger and Connection.
 * The selection is stored as the selectedProfileId preference and combined with the profile list,
 * so the selected profile follows changes to either. connect builds the configuration on the IO
 * scope and reports any failure through Connection.fail rather than throwing to the UI.
 */
package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Profile
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.service.Connection
import llc.itdev.incy.service.ProfilePing

/** The main screen's connection view model: profiles, the selected one, connect and pings. */
class VpnViewModel(private val prefs: PreferencesManager, profileRepository: ProfileRepository, private val subscriptions: SubscriptionRepository, private val pinger: ProfilePing) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val profiles: StateFlow<List<Profile>> = profileRepository.profiles()
    val pings: StateFlow<Map<String, Int>> = pinger.pings

    /**
     * The result is null while the id is empty or names no profile in the list, for example after
     * that profile is removed. Eagerly keeps the value current before the first collector.
     */
    private val selected = combine(profiles, prefs.flow("selectedProfileId", "")) { list, id -> list.find { it.id == id } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** The profile whose id is selectedProfileId. */
    fun selectedProfile(): StateFlow<Profile?> = selected

    fun select(profile: Profile) = prefs.setSelectedProfileId(profile.id)

    suspend fun import(text: String): Profile = subscriptions.import(text)

    /** Connects [config] off the UI thread. */
    fun connect(config: Profile) {
        scope.launch {
            try {
                // TUN is used only on Windows with tunMode on, and the same flag goes to both
                // ConfigBuilder and Connection.
                val tun = OsInfo.isWindows() && prefs.get("tunMode", false)
                // A profile without content has not been fetched. The exception lands in the catch
                // below, so the UI shows it as the connection error.
                val content = config.content ?: throw IllegalStateException("${config.name} has not been fetched yet")
                Connection.connect(ConfigBuilder.build(content, tun, prefs.get("preferredIPType", "auto"), prefs.get("captureSystemDns", true)), tun)
            } catch (e: Exception) {
                Connection.fail(e.message ?: e.toString())
            }
        }
    }

    /** Disconnects when connected, so that a deep link replaces the connection. */
    fun disconnectForDeepLink() {
        // This checks the state and disconnects on the calling thread, unlike disconnect, which
        // launches on the IO scope.
        if (Connection.state().value != ConnectionState.DISCONNECTED) Connection.disconnect()
    }

    fun disconnect() {
        scope.launch { Connection.disconnect() }
    }

    /**
     * Results arrive later through pings.
     */
    fun pingAll() = pinger.pingAll()
}
