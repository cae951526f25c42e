package llc.itdev.incy.data.c

import llc.itdev.incy.data.b.c
import llc.itdev.incy.data.local.PreferencesManager

/** The core's geo files, geoip.dat and geosite.dat, kept fresh in the geo assets folder. */
class d(private val prefs: PreferencesManager, private val http: c) {
    suspend fun b() {} // pending: area D
}
