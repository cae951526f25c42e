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
        val next = JSONObject(state.value.toString()).put(key, value)
        file.parentFile.mkdirs()
        file.writeText(next.toString(2))
        state.value = next
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> read(json: JSONObject, key: String, default: T): T =
        json.opt(key)?.takeIf { default::class.javaObjectType.isInstance(it) } as T? ?: default

    fun A() = flow("preferredIPType", "auto")
    fun p(type: String) = set("preferredIPType", type)
    fun i() = flow("captureSystemDns", true)
    fun b(enabled: Boolean) = set("captureSystemDns", enabled)
    fun ad() = flow("pingOnLaunch", false)
    fun n() = flow("autoConnect", false)
    fun O() = flow("closeToTray", true)
    fun aw() = flow("promptHandled", false)
    fun setPromptHandled(handled: Boolean) = set("promptHandled", handled)
    fun W() = flow("iconTheme", "default")
    fun b() = Preferences(state.value)
    fun a(geometry: WindowGeometry) = set(
        "windowGeometry",
        JSONObject().put("width", geometry.width).put("height", geometry.height).put("x", geometry.x).put("y", geometry.y),
    )
    fun applyFlowValue(profileId: String) = set("selectedProfileId", profileId)
}

/** A snapshot of the preferences. */
class Preferences(private val json: JSONObject) {
    fun aA() = json.optJSONObject("windowGeometry")?.let {
        WindowGeometry(it.optFloat("width"), it.optFloat("height"), it.optFloat("x"), it.optFloat("y"))
    }
    fun az() = json.optBoolean("hideMenuBarIconMac")
    fun aw() = json.optBoolean("hideDockIconMac")
}
