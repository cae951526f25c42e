/*
 * Turns pasted text into profiles and keeps subscription content current. A share link becomes a
 * profile whose content is the link. An http(s) URL becomes a subscription profile with no
 * content, which is fetched at once. refresh downloads a subscription, decodes a base64 body and
 * stores the text with a new timestamp through ProfileRepository.update. refreshStale repeats this
 * for subscriptions last fetched more than a day ago.
 */
package llc.itdev.incy.data.repository

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import llc.itdev.incy.core.ConfigBuilder
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.domain.model.Profile
import llc.itdev.incy.service.AppLog

/** Subscriptions: fetches their content, and imports links and subscription URLs as profiles. */
class SubscriptionRepository(private val profiles: ProfileRepository, private val http: HttpClient) {
    /** Re-fetches the subscriptions whose content is older than 24 h. */
    suspend fun refreshStale() {
        // Cutoff is now minus 24 h. Subscriptions never fetched have null content and are skipped
        // here.
        val stale = System.currentTimeMillis() - DAY_MS
        profiles.profiles().value
            .filter { it.url.isHttp() && it.content != null && it.updatedAt < stale }
            .forEach { refresh(it) }
    }

    /** Fetches [profile]'s subscription now; on failure the profile stays as it was. */
    suspend fun refresh(profile: Profile) {
        // Profiles without an http(s) url, meaning share links, are left as they are.
        val url = profile.url?.takeIf { it.isHttp() } ?: return
        try {
            val content = decode(http.get(url))
            profiles.update(profile.copy(content = content, updatedAt = System.currentTimeMillis()))
        } catch (e: Exception) {
            AppLog.warn("Subscription", "Fetching ${profile.name} failed: ${e.message}")
        }
    }

    /** A subscription URL or a share link becomes a profile; anything else is refused. */
    suspend fun import(text: String): Profile {
        val link = text.trim()
        val scheme = link.substringBefore("://", "").lowercase()
        // Only vless, vmess, trojan, ss or an http(s) URL pass; anything else throws
        // IllegalArgumentException.
        require(scheme in SCHEMES || link.isHttp()) { "Not a share link or subscription URL" }
        val subscription = link.isHttp()
        // updatedAt 0 marks a subscription that has never been fetched.
        val profile = Profile(
            UUID.randomUUID().toString(),
            name(link),
            if (subscription) link else null,
            if (subscription) null else link,
            if (subscription) 0 else System.currentTimeMillis(),
        )
        profiles.add(profile)
        if (subscription) refresh(profile)
        // Read back from the repository, so the caller gets the fetched content when refresh
        // succeeded, or the empty subscription when it failed.
        return profiles.profiles().value.first { it.id == profile.id }
    }

    private fun name(link: String): String {
        val fragment = link.substringAfter('#', "").takeIf { it.isNotBlank() }?.let { URLDecoder.decode(it, Charsets.UTF_8) }
        return fragment ?: runCatching { URI(link).host }.getOrNull() ?: link.substringBefore("://")
    }

    // Subscriptions serve their links base64-encoded or as plain text.
    private fun decode(body: ByteArray): String {
        val text = String(body, Charsets.UTF_8).trim()
        val compact = text.filterNot { it.isWhitespace() }.trimEnd('=')
        // A body counts as base64 only if, with whitespace and trailing '=' removed, it uses only
        // the standard and URL-safe alphabet. Plain link lists fail this check because of ':'.
        if (compact.isEmpty() || !compact.matches(Regex("[A-Za-z0-9+/_-]+"))) return text
        return try {
            ConfigBuilder.decodeBase64(compact).trim()
        } catch (e: IllegalArgumentException) {
            // A body that passed the check but doesn't decode is kept as plain text.
            text
        }
    }

    private fun String?.isHttp() = this != null && (startsWith("http://", true) || startsWith("https://", true))

    private companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
        val SCHEMES = setOf("vless", "vmess", "trojan", "ss")
    }
}
