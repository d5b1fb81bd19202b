package app.demo

import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.demo.DefaultDemoManager
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WebDemoTest {
    private val page = """
        <!doctype html><html><head><title>Shop</title></head><body>
        <h1>Orders</h1>
        <label>Name <input id="name"></label>
        <label>Size <select id="size"><option>Small</option><option>Large</option></select></label>
        <label><input type="checkbox" id="gift"> Gift</label>
        <button onclick="fetch('/api/total').then(r => r.json()).then(j => { document.getElementById('out').textContent = 'Total ' + j.total + ' for ' + document.getElementById('name').value })">Order</button>
        <p id="out"></p>
        </body></html>
    """.trimIndent()

    private fun script(origin: String) = DemoScript(
        title = "Ordering",
        surface = "web",
        origin = origin,
        mocks = listOf(DemoMock("GET", "/api/total", body = """{"total": 42}""")),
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
                    DemoStep("text", DemoTarget("text", "Total"), "Total 42 for Ada"),
                    DemoStep("visible", DemoTarget("role", "Orders", "heading")),
                ),
            ),
        ),
    )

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
                    assertEquals(1440 to 810, frame.width to frame.height)
                    assertEquals(2.0, frame.deviceScaleFactor)
                    assertTrue(frame.boxes.getValue("focus").width > 0)
                    assertTrue(recording.assets.single().path.endsWith(".webm"))
                    assertEquals(setOf("demo.html", "demo.mp4", "demo.srt", "poster.png"), job.exports.map { it.name }.toSet())
                    assertTrue(Files.size(demos.exportBundle(job.id, "order")) > 0)
                }
            }
        }
    }
}
