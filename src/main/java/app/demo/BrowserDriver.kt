package app.demo

import com.altatix.automator.live.CapturedToken
import com.altatix.automator.run.Viewport
import com.altatix.demo.chrome.ChromeScript.originOf
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.PlaywrightException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Chrome could not be started. */
class LaunchException(message: String) : RuntimeException(message)

/**
 * The studio's own browser: a visible Chromium on one page of the app, started with the storage
 * state (cookies, local storage) kept in a profile file and saving it back there.
 *
 * Playwright's objects belong to the thread that made them, so every call runs on one thread of
 * this driver's own; a poll on that thread lets Playwright deliver the page's events.
 */
class BrowserDriver {
    /** The page's address, and whether it is still loading. */
    data class PageState(val url: String, val loading: Boolean)

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "browser-driver").apply { isDaemon = true } }
    private val state = MutableStateFlow(PageState("about:blank", false))
    private val tokens = CopyOnWriteArrayList<CapturedToken>()
    private var playwright: Playwright? = null
    private var browser: Browser? = null
    private var context: BrowserContext? = null
    private var page: Page? = null

    val pageState: StateFlow<PageState> = state.asStateFlow()

    val isRunning: Boolean
        get() = runCatching { onThread { browser?.isConnected == true && page?.isClosed == false } }.getOrDefault(false)

    /** One driver keeps one origin's profile, so it is not handed to another origin. */
    val isReusable: Boolean = false

    fun start(url: String, viewport: Viewport, clampedDeviceScaleFactor: Double, profileDir: Path): Unit = onThread {
        try {
            val driver = Playwright.create(ScenarioExecutor.playwrightOptions()).also { playwright = it }
            val opened = driver.chromium().launch(ScenarioExecutor.launchOptions(headless = false)).also { browser = it }
            val options = Browser.NewContextOptions()
                .setViewportSize(viewport.width, viewport.height)
                .setDeviceScaleFactor(clampedDeviceScaleFactor)
            if (Files.isRegularFile(profileDir)) options.setStorageStatePath(profileDir)
            val context = opened.newContext(options).also { context = it }
            val origin = originOf(url)
            context.onRequest { request ->
                val auth = request.headerValue("authorization").orEmpty()
                if (auth.startsWith("Bearer ", ignoreCase = true) && originOf(request.url()) == origin) {
                    tokens.addIfAbsent(CapturedToken(origin, auth.substring(7).trim()))
                }
            }
            val page = context.newPage().also { page = it }
            page.onRequest { request ->
                if (request.isNavigationRequest && request.frame() == page.mainFrame()) state.value = PageState(request.url(), true)
            }
            page.onLoad { state.value = PageState(page.url(), false) }
            page.navigate(url)
            state.value = PageState(page.url(), false)
        } catch (failure: PlaywrightException) {
            throw LaunchException("Chrome could not start: ${failure.message?.lineSequence()?.firstOrNull().orEmpty()}")
        }
        thread.scheduleWithFixedDelay({ runCatching { page?.takeIf { !it.isClosed }?.waitForTimeout(1.0) } }, 200, 200, TimeUnit.MILLISECONDS)
    }

    /** Writes the browser's storage state into [file]. */
    fun saveState(file: Path) = onThread {
        val context = checkNotNull(context) { "The browser is not running." }
        Files.createDirectories(file.toAbsolutePath().parent)
        context.storageState(BrowserContext.StorageStateOptions().setPath(file))
        Unit
    }

    fun setViewport(viewport: Viewport) = onThread { page?.setViewportSize(viewport.width, viewport.height); Unit }

    fun capturedTokens(): List<CapturedToken> = tokens.toList()

    /** Closes the browser; the driver can still be closed after. */
    fun shutdown() = onThread {
        runCatching { context?.close() }
        runCatching { browser?.close() }
        context = null
        browser = null
        page = null
    }

    fun close() {
        runCatching { shutdown() }
        runCatching { onThread { playwright?.close(); playwright = null } }
        thread.shutdownNow()
    }

    private fun <T> onThread(block: () -> T): T = try {
        thread.submit(Callable(block)).get()
    } catch (failed: ExecutionException) {
        throw failed.cause ?: failed
    }
}
