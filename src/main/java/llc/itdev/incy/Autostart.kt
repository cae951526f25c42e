package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

/** Makes the OS login entry match the launchAtLogin preference. */
suspend fun repairStartupAutostart(prefs: PreferencesManager) {} // pending: area F
