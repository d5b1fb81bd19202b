/*
 * Checks a URL over HTTP/1.1 in two ways: whether anything responds at all, and whether it serves
 * a successful HTML page. Each check builds a GET request and awaits the async send without
 * blocking. The body is discarded. Every failure except coroutine cancellation becomes false.
 */
package app.demo

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await

object HttpProbe {
    private val noRedirectClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(800))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    private val redirectClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(800))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    suspend fun isReachable(url: String): Boolean = try {
        // A malformed URL throws here and ends as false.
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(2))
            .GET()
            .build()
        // Any status code counts as reachable, including a 3xx, 4xx or 5xx. Only a send failure or
        // timeout gives false.
        noRedirectClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await()
        true
    } catch (e: CancellationException) {
        // A cancelled caller stops here instead of going on as if nothing answered.
        throw e
    } catch (e: Throwable) {
        false
    }

    suspend fun isHtmlPage(url: String): Boolean = try {
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(3))
            .header("Accept", "text/html")
            .GET()
            .build()
        // Redirects are followed, so the status and content type judged are those of the final
        // response.
        val response = redirectClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await()
        response.statusCode() in 200..299 &&
            response.headers().firstValue("content-type").orElse("").contains("text/html", ignoreCase = true)
    } catch (e: CancellationException) {
        // A cancelled caller stops here instead of going on as if nothing answered.
        throw e
    } catch (e: Throwable) {
        false
    }
}
