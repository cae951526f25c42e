/*
 * Holds the profile list in a StateFlow loaded from profiles.json at construction. add and update
 * build a new list, and save rewrites the whole file before publishing it. Both are synchronized,
 * so concurrent edits can't lose each other. Subscription URLs stored as keyring:<id> are resolved
 * through Keyring on load and written back in that form.
 */
package llc.itdev.incy.data.repository

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.domain.model.Profile
import llc.itdev.incy.platform.AppDirs
import llc.itdev.incy.platform.Keyring
import org.json.JSONArray
import org.json.JSONObject

/** The profiles, kept in profiles.json in the config dir. */
class ProfileRepository {
    private val file = File(AppDirs.getConfigDir(), "profiles.json")

    // Profiles whose subscription URL lives in the keyring: written back as keyring:<id>.
    private val inKeyring = mutableSetOf<String>()
    private val state = MutableStateFlow(load())

    fun profiles(): StateFlow<List<Profile>> = state

    @Synchronized
    fun add(profile: Profile) = save(state.value + profile)

    @Synchronized
    fun update(profile: Profile) = save(state.value.map { if (it.id == profile.id) profile else it })

    private fun load(): List<Profile> {
        val array = try {
            JSONArray(file.readText())
        } catch (e: Exception) {
            // Any read or parse failure yields an empty list, and the next save overwrites the
            // file.
            return emptyList()
        }
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            val id = json.getString("id")
            var url = json.opt("url") as? String
            if (url != null && url.startsWith(KEYRING)) {
                // The id is remembered so save writes the reference back instead of the resolved
                // URL.
                inKeyring += id
                url = Keyring.read(url.removePrefix(KEYRING))
            }
            // name falls back to the id, and a url or content that isn't a string becomes null.
            Profile(id, json.optString("name", id), url, json.opt("content") as? String, json.optLong("updatedAt"))
        }
    }

    private fun save(list: List<Profile>) {
        val array = JSONArray()
        list.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("url", if (profile.id in inKeyring) KEYRING + profile.id else profile.url)
                    .put("content", profile.content)
                    .put("updatedAt", profile.updatedAt)
            )
        }
        file.parentFile.mkdirs()
        file.writeText(array.toString(2))
        state.value = list
    }

    private companion object {
        const val KEYRING = "keyring:"
    }
}
