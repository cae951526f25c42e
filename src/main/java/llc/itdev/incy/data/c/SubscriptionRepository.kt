package llc.itdev.incy.data.c

import llc.itdev.incy.data.b.c
import llc.itdev.incy.domain.model.Profile

/** Subscriptions: fetches their content, and imports links and subscription URLs as profiles. */
class b(private val profiles: f, private val http: c) {
    /** Re-fetches the subscriptions whose content is older than 24 h. */
    suspend fun a() {} // pending: area B

    suspend fun a(profile: Profile) {} // pending: area B

    suspend fun import(text: String): Profile = throw IllegalArgumentException("Not a link or subscription URL") // pending: area B
}
