package app.demo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** A folder for an app and a home for its demos outside it, both removed after the test. */
class Workspace : AutoCloseable {
    val root: Path = Files.createTempDirectory("demo-test")
    val folder: Path = Files.createDirectories(root.resolve("app"))
    val home: Path = Files.createDirectories(root.resolve("home"))

    override fun close() {
        root.toFile().deleteRecursively()
    }
}

/** Pages served on this machine: path to (content type, body). */
class LocalApp(pages: Map<String, Pair<String, String>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path]
            val bytes = (page?.second ?: "not here").toByteArray()
            exchange.responseHeaders.add("Content-Type", page?.first ?: "text/plain")
            exchange.sendResponseHeaders(if (page == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val origin = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}

/** The refusal [block] ends in; any other outcome fails the test. */
suspend fun refusal(block: suspend () -> Unit): CodedException =
    runCatching { block() }.exceptionOrNull() as? CodedException ?: error("Expected a refusal.")

/** Polls [read] until [done] holds, or fails after [timeoutMs]. */
suspend fun <T> awaitUntil(timeoutMs: Long = 120_000, read: suspend () -> T, done: (T) -> Boolean): T = withTimeout(timeoutMs) {
    var value = read()
    while (!done(value)) {
        delay(200)
        value = read()
    }
    value
}

/**
 * Runs [start] again for as long as the manager's one-job gate refuses it. The gate is freed a
 * moment after the job before it has published its last state, so a start just after that can be
 * told to wait.
 */
suspend fun <T> whenGateFree(start: suspend () -> T): T =
    awaitUntil(read = { runCatching { start() } }) { tried ->
        (tried.exceptionOrNull() as? CodedException)?.let { it.code == 409 && it.message.endsWith("Wait for it, or cancel it.") } != true
    }.getOrThrow()
