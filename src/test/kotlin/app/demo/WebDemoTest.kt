/*
 * Records demos of a small local shop page in a real browser and checks the checkpoints, frames,
 * exports and failure messages. A LocalApp serves the page, and the script's mocks answer its GET
 * and POST calls to /api/total. Two tests record through recordOne, which starts a manager with
 * the chosen web recorder and the terminal recorder and waits for the job to end. Other tests
 * check the recorder's script warnings and the browser manager's per-origin profiles, which
 * recordings also read through its path resolver. The last test checks a locked resolver that
 * answers for reachable addresses and asks its delegate otherwise.
 */
package app.demo

import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.automator.run.Viewport
import com.altatix.demo.DefaultDemoManager
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WebDemoTest {
    /**
     * The Order button first GETs and then POSTs /api/total, and writes both answers and the typed
     * name into #out. The 2400 px spacer pushes the footer well below the first screen.
     */
    private val page = """
        <!doctype html><html><head><title>Shop</title></head><body>
        <h1>Orders</h1>
        <label>Name <input id="name"></label>
        <label>Size <select id="size"><option>Small</option><option>Large</option></select></label>
        <label><input type="checkbox" id="gift"> Gift</label>
        <button onclick="fetch('/api/total').then(r => r.json()).then(j => fetch('/api/total', { method: 'POST' }).then(r => r.json()).then(p => { document.getElementById('out').textContent = 'Order total ' + j.total + ' for ' + document.getElementById('name').value + ', ' + p.state }))">Order</button>
        <p id="out"></p>
        <div style="height: 2400px"></div>
        <footer>Bottom</footer>
        </body></html>
    """.trimIndent()

    /**
     * Setup opens /shop. Each scene then names a focus target that its checkpoint should frame.
     */
    private fun script(origin: String) = DemoScript(
        title = "Ordering",
        surface = "web",
        origin = origin,
        // Two mocks on one path, told apart by their method.
        mocks = listOf(DemoMock("GET", "/api/total", body = """{"total": 42}"""), DemoMock("POST", "/api/total", body = """{"state": "placed"}""")),
        setup = listOf(DemoStep("navigate", value = "/shop")),
        scenes = listOf(
            DemoScene(
                "fill", "Fill the order", "Name it and pick a size.", DemoTarget("label", "Name"),
                listOf(
                    DemoStep("fill", DemoTarget("label", "Name"), "Ada"),
                    DemoStep("select", DemoTarget("label", "Size"), "Large"),
                    DemoStep("check", DemoTarget("label", "Gift")),
                ),
            ),
            DemoScene(
                "order", "Order it", "The total comes back.", DemoTarget("role", "Order", "button"),
                listOf(
                    DemoStep("click", DemoTarget("role", "Order", "button")),
                    // The heading and the button match "Order" before the line that has the text.
                    DemoStep("text", DemoTarget("text", "Order"), "total 42 for Ada, placed"),
                    DemoStep("visible", DemoTarget("role", "Orders", "heading")),
                ),
            ),
        ),
    )

    /**
     * Records with the default recorder and exports html and mp4, then records once more with a
     * full-page recorder.
     */
    @Test
    fun `records a web demo in the browser and exports it`() = runBlocking {
        Workspace().use { ws ->
            LocalApp(mapOf("/shop" to ("text/html" to page))).use { app ->
                DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                    val started = demos.recordDemo(DemoRecordRequest(script(app.origin), listOf("html", "mp4")))
                    val job = awaitUntil(read = { demos.getJob(started.id) }) { it.state != "recording" && it.state != "exporting" }
                    assertEquals("succeeded", job.state, job.problem)
                    val recording = job.recording!!
                    assertEquals(listOf("fill", "order"), recording.checkpoints.map { it.id })
                    val frame = recording.checkpoints[1].frame
                    // The frame is 1440 by 810 at device scale 2.0, and the focus box has a width,
                    // so it was measured on the page.
                    assertEquals(1440 to 810, frame.width to frame.height)
                    assertEquals(2.0, frame.deviceScaleFactor)
                    assertTrue(frame.boxes.getValue("focus").width > 0)
                    // The browser leaves a single WebM video asset.
                    assertTrue(recording.assets.single().path.endsWith(".webm"))
                    assertEquals(setOf("demo.html", "demo.mp4", "demo.srt", "poster.png"), job.exports.map { it.name }.toSet())
                    assertTrue(Files.size(demos.exportBundle(job.id, "order")) > 0)
                }
                // A full-page recorder pictures the whole page, with the boxes where the picture has them.
                val bottom = script(app.origin).let { it.copy(scenes = listOf(it.scenes[0].copy(focus = DemoTarget("text", "Bottom")))) }
                val full = recordOne(ws, bottom, DemoRecorder(fullPage = true))
                val checkpoint = full.recording!!.checkpoints.single()
                val picture = ImageIO.read(ws.home.resolve("demos").resolve(full.id).resolve(checkpoint.image.path).toFile())
                val box = checkpoint.frame.boxes.getValue("focus")
                // The footer's box lies below the first screen, yet inside the picture's height
                // halved, matching the scale factor of 2 seen above. So boxes are in page units on
                // a picture taken of the whole page.
                assertTrue(box.y > 810 && box.y + box.height <= picture.height / 2.0, "$box in ${picture.height}")
            }
        }
    }

    /**
     * Each call makes its own manager, records one script with the given web recorder and returns
     * the job once it leaves recording and exporting.
     */
    private fun recordOne(ws: Workspace, script: DemoScript, recorder: DemoRecorder = DemoRecorder()) = runBlocking {
        DefaultDemoManager({ ws.home }, { ws.folder }, surfaces = listOf(recorder, TerminalDemoRecorder())).use { demos ->
            val started = demos.recordDemo(DemoRecordRequest(script))
            awaitUntil(read = { demos.getJob(started.id) }) { it.state != "recording" && it.state != "exporting" }
        }
    }

    @Test
    fun `a target that never appears, or an app that does not answer, fails the job with why`() {
        Workspace().use { ws ->
            LocalApp(mapOf("/shop" to ("text/html" to page), "/login" to ("text/html" to page))).use { app ->
                val missing = script(app.origin).let { it.copy(scenes = listOf(it.scenes[0].copy(steps = listOf(DemoStep("visible", DemoTarget("text", "Never")))))) }
                assertEquals(
                    "Capture failed at Fill the order: the app showed /shop, not what the step waited for. Is its backend running?",
                    recordOne(ws, missing).problem,
                )
                val signIn = missing.copy(setup = listOf(DemoStep("navigate", value = "/login?next=/shop")))
                // When setup lands on a /login path, the problem names it as a sign-in page.
                assertContains(recordOne(ws, signIn).problem!!, "the app showed /login?next=/shop, a sign-in page.")
            }
            // Nothing answers at localhost:1, so the job fails before recording and points to the
            // Run panel.
            assertEquals(
                "Nothing answers at http://localhost:1, and nothing here could be started for it. Start the app from the Run panel, or change the address.",
                recordOne(ws, script("http://localhost:1")).problem,
            )
        }
    }

    @Test
    fun `warns of addresses, paths, roles and mocks the recorder cannot use`() {
        // Each bad field adds one warning: a non-local origin, a path without a leading slash, a
        // misspelt role, an unknown method, a body that is not JSON, and a method and path given
        // twice.
        val script = DemoScript(
            "Demo", "web", origin = "http://example.com",
            setup = listOf(DemoStep("navigate", value = "shop")),
            scenes = listOf(DemoScene("a", "A", steps = listOf(DemoStep("click", DemoTarget("role", "Go", "buton"))))),
            mocks = listOf(DemoMock("FETCH", "/api", 200, body = "{oops"), DemoMock("get", "/x"), DemoMock("GET", "/x")),
        )
        // "get" and "GET" on /x count as the same mock and draw no method warning. FETCH /api
        // draws two warnings, one for the method and one for the body.
        assertEquals(
            listOf(
                "The app's address must be on this machine (localhost): \"http://example.com\" must be on this machine (localhost).",
                "navigate takes a path on the app that starts with /, not \"shop\".",
                "\"buton\" is not an ARIA role the recorder knows (button, link, heading, textbox, …).",
                "Mock FETCH /api: method must be one of GET, POST, PUT, PATCH, DELETE.",
                "Mock FETCH /api: its body is not valid JSON.",
                "Mock GET /x is given twice.",
            ),
            DemoRecorder().checkScript(script),
        )
    }

    @Test
    fun `the studio's browser keeps each origin's profile across sessions and recordings`() = runBlocking {
        // The page shows whether a session cookie is already set, sets one for an hour and sends a
        // bearer token. Visits after the first, on the same profile, show "Signed in".
        val signIn = """
            <!doctype html><html><body><p id="s"></p><script>
            document.getElementById('s').textContent = document.cookie.includes('session=') ? 'Signed in' : 'Signed out';
            document.cookie = 'session=abc; max-age=3600; path=/';
            fetch('/api/me', { headers: { Authorization: 'Bearer t0ken' } });
            </script></body></html>
        """.trimIndent()
        Workspace().use { ws ->
            LocalApp(mapOf("/" to ("text/html" to signIn))).use { app ->
                val manager = BrowserManager({ ws.home }, { ws.folder })
                manager.use {
                    // The page reads an origin's profile and its current URL from the open
                    // session.
                    val session = manager.openPage(app.origin + "/", Viewport(1280, 720), 1.0)
                    assertEquals(app.origin, manager.currentUrl())
                    assertEquals(app.origin, AuthFormLocator(manager).currentUrl())
                    // The token from the page's Authorization header is captured. The page polls
                    // for it, since the fetch runs after load.
                    assertEquals("t0ken", awaitUntil(read = { manager.capturedTokens() }) { it.isNotEmpty() }.single().token)
                    manager.closeSession(session)
                    // With the session closed there is no current URL, and the cookie is kept in
                    // the origin's profile file.
                    assertNull(manager.currentUrl())
                    val profile = manager.resolvePath(ws.folder, app.origin)
                    assertContains(Files.readString(profile), "session")
                    manager.openPage(app.origin + "/", Viewport(1280, 720), 1.0)
                    // Opens the page once more before resetting the origin's profile, and expects
                    // the reset to succeed.
                    assertTrue(manager.resetProfile(ws.folder, app.origin)!!.isSuccess)
                }
                val signedIn = DemoScript(
                    "Signed in", "web", origin = app.origin, setup = listOf(DemoStep("navigate", value = "/")),
                    scenes = listOf(DemoScene("home", "Home", steps = listOf(DemoStep("text", DemoTarget("text", "Signed"), "Signed in")))),
                )
                // A headless recording that resolves profiles through the manager sees the stored
                // session and finds "Signed in".
                assertEquals("succeeded", recordOne(ws, signedIn, DemoRecorder(headless = true, pathResolver = manager::resolvePath)).state)
                // Once the profile is deleted, its file is gone and the same recording fails.
                assertTrue(manager.deleteProfile(ws.folder, app.origin))
                assertFalse(Files.exists(manager.resolvePath(ws.folder, app.origin)))
                assertEquals("failed", recordOne(ws, signedIn, DemoRecorder(headless = true, pathResolver = manager::resolvePath)).state)
            }
        }
    }

    @Test
    fun `the locked resolver answers for a reachable address and asks its delegate otherwise`() = runBlocking {
        // This delegate answers every probe with localhost:7000, so a result naming that address
        // shows that the delegate was asked.
        val delegate = object : Prober {
            override suspend fun probe(url: String, path: Path, onLine: (String) -> Unit) = ProbeTarget("http://localhost:7000", {})
        }
        LocalApp(emptyMap()).use { app ->
            val resolver = LockedResolver(delegate)
            // A reachable address is answered with its own origin. For localhost:1, where nothing
            // answers, the delegate's answer is used.
            assertEquals(app.origin, resolver.probe(app.origin, Path.of(".")) {}!!.name)
            assertEquals("http://localhost:7000", resolver.probe("web", "http://localhost:1", Path.of(".")) {}!!.name)
        }
    }
}
