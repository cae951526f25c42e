/*
 * Serves geo files from a loopback HttpServer that answers with the request path plus a version.
 * Each update checks one rule: missing files are downloaded, recent files stay even when the
 * server content changes, and an overdue file keeps its old content when the download returns a
 * server error.
 */
package llc.itdev.incy.data.repository

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.platform.AppDirs
import org.junit.Assert.assertEquals
import org.junit.Test

class GeoFilesTest {
    @Test
    fun missingFilesAreFetchedFreshOnesLeftAndAFailedDownloadKeepsTheOld() = runBlocking {
        var version = "v1"
        var status = 200
        // Port 0 picks a free port. The handler reads version and status on each request, so
        // changing them steers later answers.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = "${exchange.requestURI.path}-$version".toByteArray()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val prefs = PreferencesManager().apply { set("geoFilesUrl", "http://127.0.0.1:${server.address.port}/geo/") }
        // Deleting the directory makes both files missing, so the first update must download them.
        val geo = File(AppDirs.geoAssetsPath).apply { deleteRecursively() }
        val files = GeoFiles(prefs, HttpClient())

        files.update()
        assertEquals("/geo/geoip.dat-v1", File(geo, "geoip.dat").readText())
        version = "v2"
        files.update()
        // Still v1 after the server moved to v2, so an update does not download a recent file
        // again.
        assertEquals("/geo/geosite.dat-v1", File(geo, "geosite.dat").readText())
        // A week old: due again, but the server fails.
        File(geo, "geoip.dat").setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
        status = 500
        files.update()
        // The old v1 content survives the 500 answer, neither replaced by the error body nor
        // removed.
        assertEquals("/geo/geoip.dat-v1", File(geo, "geoip.dat").readText())
        server.stop(0)
    }
}
