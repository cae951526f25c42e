package llc.itdev.incy.data.remote

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient as JavaHttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HTTP GET for subscriptions and geo files. */
class HttpClient {
    private val client = JavaHttpClient.newBuilder()
        .followRedirects(JavaHttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    /** The body of [url]; a status other than 2xx is an IOException. */
    suspend fun get(url: String): ByteArray = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60)).GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()} from $url")
        response.body()
    }
}
