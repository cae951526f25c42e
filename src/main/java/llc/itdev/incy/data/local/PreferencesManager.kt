/*
 * Keeps every preference in one JSONObject inside a MutableStateFlow. The object is loaded from
 * preferences.json at construction and is empty when the file is missing or unreadable. set writes
 * the whole file before publishing the new object, so a failed write leaves the state unchanged.
 * get reads the current value once, flow emits a key's changes without repeats, and snapshot hands
 * out the current object for one-off reads.
 */
package llc.itdev.incy.data.local

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import llc.itdev.incy.platform.AppDirs
import llc.itdev.incy.platform.WindowGeometry
import org.json.JSONObject

/** preferences.json in the config dir: one JSON object in memory, written back on every change. */
class PreferencesManager {
    private val file = File(AppDirs.getConfigDir(), "preferences.json")
    private val state = MutableStateFlow(
        try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            JSONObject()
        }
    )

    /** The stored value of [key], or [default] when it is missing or of another type. */
    fun <T : Any> get(key: String, default: T): T = read(state.value, key, default)

    fun <T : Any> flow(key: String, default: T): Flow<T> = state.map { read(it, key, default) }.distinctUntilChanged()

    @Synchronized
    fun set(key: String, value: Any?) {
        // Copying through toString leaves earlier snapshots and flow values untouched. A null
        // value removes the key.
        val next = JSONObject(state.value.toString()).put(key, value)
        file.parentFile.mkdirs()
        file.writeText(next.toString(2))
        state.value = next
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> read(json: JSONObject, key: String, default: T): T =
        json.opt(key)?.takeIf { default::class.javaObjectType.isInstance(it) } as T? ?: default

    /**
     * The getters' defaults apply whenever the key is missing or holds another type.
     */
    fun preferredIpType() = flow("preferredIPType", "auto")
    fun setPreferredIpType(type: String) = set("preferredIPType", type)
    fun captureSystemDns() = flow("captureSystemDns", true)
    fun setCaptureSystemDns(enabled: Boolean) = set("captureSystemDns", enabled)
    fun pingOnLaunch() = flow("pingOnLaunch", false)
    fun autoConnect() = flow("autoConnect", false)
    fun closeToTray() = flow("closeToTray", true)
    fun promptHandled() = flow("promptHandled", false)
    fun setPromptHandled(handled: Boolean) = set("promptHandled", handled)
    fun iconTheme() = flow("iconTheme", "default")
    fun snapshot() = Preferences(state.value)
    fun setWindowGeometry(geometry: WindowGeometry) = set(
        "windowGeometry",
        JSONObject().put("width", geometry.width).put("height", geometry.height).put("x", geometry.x).put("y", geometry.y),
    )
    fun setSelectedProfileId(profileId: String) = set("selectedProfileId", profileId)
}

/** A snapshot of the preferences. */
class Preferences(private val json: JSONObject) {
    /**
     * Null when no geometry was saved; optFloat gives NaN for a missing field.
     */
    fun windowGeometry() = json.optJSONObject("windowGeometry")?.let {
        WindowGeometry(it.optFloat("width"), it.optFloat("height"), it.optFloat("x"), it.optFloat("y"))
    }
    /**
     * A missing flag reads as false.
     */
    fun hideMenuBarIconMac() = json.optBoolean("hideMenuBarIconMac")
    fun hideDockIconMac() = json.optBoolean("hideDockIconMac")
}
