package llc.itdev.incy.data.repository

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.platform.AppDirs
import llc.itdev.incy.service.AppLog

/** The core's geo files, geoip.dat and geosite.dat, kept fresh in the geo assets folder. */
class GeoFiles(private val prefs: PreferencesManager, private val http: HttpClient) {
    suspend fun update() {
        val base = prefs.get("geoFilesUrl", DEFAULT_URL).trimEnd('/')
        val folder = File(AppDirs.geoAssetsPath).apply { mkdirs() }
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val file = File(folder, name)
            if (file.exists() && System.currentTimeMillis() - file.lastModified() < WEEK_MS) continue
            // Downloaded beside the old file first, so a failed download leaves the old one in place.
            val partial = File(folder, "$name.part")
            try {
                partial.writeBytes(http.get("$base/$name"))
                Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                AppLog.warn("Geo", "Downloading $name failed: ${e.message}")
            } finally {
                partial.delete()
            }
        }
    }

    private companion object {
        const val DEFAULT_URL = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download"
        const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
