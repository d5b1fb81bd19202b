/*
 * Keeps at most one browser session, backed by a BrowserDriver whose profile lives at a path built
 * from a folder and the page's origin. The suspend operations that change the session hold one
 * Mutex, so opening, resetting, deleting and closing run one at a time against the shared
 * activeSession field. Opening a page reuses an inactive session that is still running when its
 * driver is reusable or its origin matches; otherwise the old session is disposed and a new driver
 * is launched. Each launched session runs a background coroutine that saves driver state after
 * navigations settle, and disposal cancels it, saves once more and shuts the driver down.
 */
package app.demo

import com.altatix.automator.live.CapturedToken
import com.altatix.automator.run.Viewport
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BrowserManager(
    private val pathMapper: (Path) -> Path,
    private val folderProvider: () -> Path?,
    private val driverFactory: () -> BrowserDriver = { BrowserDriver() },
) : AutoCloseable {
    private val mutex = Mutex()
    // SupervisorJob keeps one failed child from cancelling the scope or the other save jobs.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val originHelper = OriginHelper()

    private var activeSession: BrowserSession? = null

    class BrowserSession(
        val driver: BrowserDriver,
        val path: Path,
        val job: Job,
        val origin: String,
    ) {
        /**
         * Only sessions with this flag false are reused by openPageLocked, and reuse sets it back
         * to true.
         */
        @Volatile
        var isActive: Boolean = true
    }

    // URI parsing in toOrigin can throw for a malformed url, and that exception reaches the
    // caller.
    fun resolvePath(path: Path, url: String): Path =
        PathResolver.resolve(pathMapper(path), originHelper.toOrigin(url))

    fun currentUrl(): String? {
        val session = activeSession?.takeIf { it.driver.isRunning } ?: return null
        // If the live URL cannot be parsed or fails validation, the origin stored at launch is
        // returned instead.
        val url = session.driver.pageState.value.url
        return runCatching { originHelper.toOrigin(url) }.getOrNull()
            ?.takeIf { AddressValidator.validateUrl(it) == null }
            ?: session.origin
    }

    fun capturedTokens(): List<CapturedToken> = activeSession?.takeIf { it.driver.isRunning }?.driver?.capturedTokens() ?: emptyList()

    // Returns null rather than a failed Result when no driver is running, and saves to the path
    // resolved from the arguments, which need not equal session.path.
    suspend fun resetProfile(path: Path, url: String): Result<Unit>? = mutex.withLock {
        val session = activeSession?.takeIf { it.driver.isRunning } ?: return null
        runCatching {
            val targetPath = resolvePath(path, url)
            session.driver.saveState(targetPath)
        }
    }

    suspend fun deleteProfile(path: Path, url: String): Boolean = mutex.withLock {
        val targetFile = resolvePath(path, url)
        // The live driver is stopped only when it uses the file being deleted, and unlike
        // disposeSession no final state is saved.
        activeSession?.takeIf { it.path == targetFile }?.let { session ->
            session.job.cancel()
            runCatching { session.driver.shutdown() }
            session.driver.close()
            activeSession = null
        }
        // The delete is blocking, so it runs on the IO dispatcher and yields false when the file
        // was already absent.
        runInterruptible(Dispatchers.IO) { targetFile.deleteFile() }
    }

    suspend fun openPage(url: String, viewport: Viewport, deviceScaleFactor: Double): BrowserSession = mutex.withLock { openPageLocked(url, viewport, deviceScaleFactor) }

    private suspend fun openPageLocked(url: String, viewport: Viewport, deviceScaleFactor: Double): BrowserSession {
        val addressError = AddressValidator.validateUrl(url)
            ?: "\"$url\" must start with http:// or https://.".takeIf { !url.startsWith("http") }
        if (addressError != null) throw CodedException(400, addressError)
        val folder = folderProvider() ?: throw CodedException(409, "Open a folder first.")

        val existing = activeSession
        // Reuse needs a session that is inactive but still running and that is either reusable or
        // on the same origin.
        if (existing != null && !existing.isActive && existing.driver.isRunning &&
            (existing.driver.isReusable || existing.origin == originHelper.toOrigin(url))
        ) {
            existing.isActive = true
            existing.driver.setViewport(viewport)
            return existing
        }
        existing?.let { disposeSession(it) }
        activeSession = null
        return launchBrowser(folder, url, viewport, deviceScaleFactor)
    }

    private suspend fun launchBrowser(
        profileDir: Path,
        url: String,
        viewport: Viewport,
        deviceScaleFactor: Double,
    ): BrowserSession {
        val driver = driverFactory()
        val path = resolvePath(profileDir, url)
        try {
            // The scale factor is clamped, so 3.0 becomes 2.0 and 0.5 becomes 1.0.
            driver.start(
                url = url,
                viewport = viewport,
                clampedDeviceScaleFactor = deviceScaleFactor.coerceIn(1.0, 2.0),
                profileDir = path,
            )
        } catch (failure: LaunchException) {
            // The driver is closed before the launch failure is rethrown as a 503.
            driver.close()
            throw CodedException(503, failure.message ?: "Chrome could not start.")
        }
        // Saves the page state shortly after each finished navigation
        val job = scope.launch {
            // The pipeline pairs the URL with the loading flag and drops repeats and the first
            // value. It keeps only finished loads, and collectLatest restarts the 800 ms wait, so
            // quick navigations lead to one save; save failures are ignored.
            driver.pageState
                .map { it.url to it.loading }
                .distinctUntilChanged()
                .drop(1)
                .filter { !it.second }
                .collectLatest {
                    delay(800)
                    runCatching {
                        driver.saveState(path)
                    }
                }
        }
        // The origin comes from the requested url, not from wherever the page later navigates.
        return BrowserSession(driver, path, job, originHelper.toOrigin(url)).also { activeSession = it }
    }

    suspend fun closeSession(session: BrowserSession) = mutex.withLock {
        // The identity check makes a stale session handle a no-op.
        if (activeSession === session) {
            disposeSession(session)
            activeSession = null
        }
    }

    private suspend fun disposeSession(session: BrowserSession) {
        // The saver is cancelled before the final save, and the save and shutdown failures are
        // swallowed so close is always reached.
        session.job.cancel()
        runCatching {
            session.driver.saveState(session.path)
        }
        runCatching {
            session.driver.shutdown()
        }
        session.driver.close()
    }

    override fun close() {
        // runBlocking holds the caller's thread until the lock is free and disposal ends, and the
        // scope is cancelled only afterwards.
        runBlocking {
            mutex.withLock {
                activeSession?.let { disposeSession(it) }
                activeSession = null
            }
        }
        scope.cancel()
    }

    private class OriginHelper {
        fun toOrigin(url: String): String {
            val uri = URI(url)
            return "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
        }
    }
}

private fun Path.deleteFile(): Boolean = Files.deleteIfExists(this)
