/*
 * Records real terminal demos through DefaultDemoManager and checks script problems, job states,
 * exported files, rewording and scene edits, stop and cancel, needs and app addresses. Each test
 * runs in a temporary Workspace, and some tests start a second manager on the same home to show
 * that jobs survive a restart. A job is started with recordDemo and then polled through finish
 * until it leaves the recording and exporting states. Only one job runs at a time, so a start made
 * right after a job ends is wrapped in whenGateFree. Refused calls are caught with refusal and
 * checked by their HTTP-style code or message.
 */
package app.demo

import com.altatix.client.request.DemoDatum
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoJobResponse
import com.altatix.demo.CaptureLimits
import com.altatix.demo.DefaultDemoManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ScriptedDemoTest {
    /**
     * Every script built here has a summary and a setup step that echoes "ready". Each scene gets
     * a title and caption made from its id, so captions such as "About list." can be searched for
     * in the exports.
     */
    private fun terminal(vararg scenes: Pair<String, List<DemoStep>>, title: String = "Orders") = DemoScript(
        title = title,
        surface = "terminal",
        summary = "What the orders file holds.",
        setup = listOf(DemoStep("run", value = "echo ready")),
        scenes = scenes.map { (id, steps) -> DemoScene(id, "Scene $id", "About $id.", steps = steps) },
    )

    /**
     * The first scene prints two lines and expects "teapot" among them. The second scene only
     * echoes, so the script passes every check.
     */
    private val good = terminal(
        "list" to listOf(DemoStep("run", value = "printf 'mug\\nteapot\\n'"), DemoStep("expect", value = "teapot")),
        "count" to listOf(DemoStep("run", value = "echo 2 orders")),
    )

    /**
     * Polls the job until it is in neither the "recording" nor the "exporting" state, and returns
     * that final job, whether it succeeded, failed or was cancelled.
     */
    private suspend fun DefaultDemoManager.finish(job: DemoJobResponse): DemoJobResponse =
        awaitUntil(read = { getJob(job.id) }) { it.state != "recording" && it.state != "exporting" }

    @Test
    fun `lists the problems of a bad script and the actions of each surface`() {
        Workspace().use { ws ->
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                assertEquals(emptyList(), demos.expandScript(good))
                // The blank title, the unknown action and the unnamed {{who}} each add a problem.
                // The need's folder "../elsewhere" leaves the open folder and adds another.
                val bad = terminal("list" to listOf(DemoStep("dance"), DemoStep("run", value = "echo {{who}}")), title = " ")
                    .copy(needs = listOf(DemoNeed("API", "make run", "../elsewhere", "http://localhost:9")))
                val problems = demos.expandScript(bad).joinToString("\n")
                assertContains(problems, "Give the demo a title")
                assertContains(problems, "\"dance\" is not a terminal action")
                assertContains(problems, "{{who}} is used but no test value is named who")
                assertContains(problems, "API: its folder must be inside the open folder")
                // On the web surface a click must name a target.
                val web = good.copy(surface = "web", origin = "http://localhost:5173", scenes = listOf(DemoScene("a", "A", steps = listOf(DemoStep("click")))))
                assertContains(demos.expandScript(web).joinToString(), "click needs a target")
                // Step shapes are keyed by surface, then by action. Each shape says whether the
                // action takes a target or a value.
                val shapes = demos.getStepShapes()
                assertEquals(setOf("web", "terminal"), shapes.keys)
                assertTrue(shapes.getValue("web").getValue("click").target)
                assertTrue(shapes.getValue("terminal").getValue("run").value)
            }
        }
    }

    @Test
    fun `records a terminal demo and exports html, mp4, subtitles and poster`() = runBlocking {
        Workspace().use { ws ->
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val started = demos.recordDemo(DemoRecordRequest(good, listOf("html", "mp4")))
                assertEquals("recording", started.state)
                val job = demos.finish(started)
                // The job's problem is passed as the assertion message, so a failure shows why the
                // recording failed.
                assertEquals("succeeded", job.state, job.problem)
                val files = job.exports.associate { it.name to demos.downloadArtifact(job.id, it.name) }
                // Asking for html and mp4 also produces subtitles and a poster.
                assertEquals(setOf("demo.html", "demo.mp4", "demo.srt", "poster.png"), files.keys)
                // The HTML page carries its images inline as base64 PNG data.
                assertContains(Files.readString(files.getValue("demo.html")), "data:image/png;base64,")
                assertContains(Files.readString(files.getValue("demo.srt")), "About list.")
                // 2400 ms of title card, then two scenes of 3200 ms each.
                val seconds = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", files.getValue("demo.mp4").toString())
                    .start().inputStream.bufferedReader().readText().trim().toDouble()
                // 2.4 s + 2 × 3.2 s = 8.8 s, checked against ffprobe's reading with 0.1 s of
                // slack.
                assertEquals(8.8, seconds, 0.1)
            }
        }
    }

    @Test
    fun `a failing command or an unmet expect fails the job with what went wrong`() = runBlocking {
        Workspace().use { ws ->
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val exited = demos.finish(demos.recordDemo(DemoRecordRequest(terminal("a" to listOf(DemoStep("run", value = "echo broken; exit 3"))))))
                assertEquals("failed", exited.state)
                assertEquals("\"echo broken; exit 3\" exited with 3: broken", exited.problem)
                // whenGateFree waits out the gate held by the job that just failed.
                val unmet = demos.finish(whenGateFree { demos.recordDemo(DemoRecordRequest(terminal("a" to listOf(DemoStep("run", value = "echo mug"), DemoStep("expect", value = "teapot"))))) })
                assertEquals("The output did not contain \"teapot\".", unmet.problem)
            }
            // A second manager on the same folders lowers the capture limit to 1000 ms, so "sleep
            // 5" runs past it.
            DefaultDemoManager({ ws.home }, { ws.folder }, limits = CaptureLimits(durationMs = 1_000)).use { demos ->
                val slow = demos.finish(demos.recordDemo(DemoRecordRequest(terminal("a" to listOf(DemoStep("run", value = "sleep 5"))))))
                assertEquals("Capture exceeded its 1000 ms duration limit.", slow.problem)
            }
        }
    }

    @Test
    fun `lists demos, finds them again after a restart and serves their files`() = runBlocking {
        Workspace().use { ws ->
            val id = DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val job = demos.finish(demos.recordDemo(DemoRecordRequest(good)))
                assertEquals(listOf(job.id), demos.listAllJobs().map { it.id })
                job.id
            }
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val pending = demos.listPendingJobs().single()
                assertEquals(id to "succeeded", pending.id to pending.state)
                // No export types were given, so only demo.html was made.
                assertEquals("demo.html", demos.getJob(id).exports.single().name)
                assertTrue(Files.isRegularFile(demos.downloadArtifact(id, "demo.html")))
                // A bundle can be made for a single scene, here "count".
                assertTrue(Files.size(demos.exportBundle(id, "count")) > 0)
                // Asking for a file the demo never exported is refused with a message naming it.
                // An unknown scene in exportBundle is refused with 404.
                assertEquals("Demo $id has no file demo.mp4.", refusal { demos.downloadArtifact(id, "demo.mp4") }.message)
                assertEquals(404, refusal { demos.exportBundle(id, "nope") }.code)
            }
        }
    }

    @Test
    fun `rewords, edits and re-exports a recorded demo`() = runBlocking {
        Workspace().use { ws ->
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                // The re-exports fill in the test values as the first export does.
                val shop = good.copy(data = listOf(DemoDatum("shop", value = "Zephyr Mugs")), scenes = good.scenes.map { it.copy(caption = it.caption + " At {{shop}}.") })
                val job = demos.finish(demos.recordDemo(DemoRecordRequest(shop)))
                // Rewording starts a new export job on the same demo, so it is started through
                // whenGateFree and then waited on.
                val reworded = demos.finish(whenGateFree { demos.submitWording(job.id, DemoWording("New title", scenes = listOf(DemoWording.Scene("list", "All orders", "Each order.")))) })
                assertEquals("New title", reworded.title)
                assertEquals("All orders", reworded.recording!!.checkpoints.first().title)
                // The page is read after rewording. It holds the new caption of "list", and the
                // unchanged caption of "count" with the test value filled in.
                val page = Files.readString(demos.downloadArtifact(job.id, "demo.html"))
                assertContains(page, "Each order.")
                assertContains(page, "About count. At Zephyr Mugs.")
                // Removing "count" leaves only "list" in the stored script.
                val edited = demos.finish(whenGateFree { demos.editScene(job.id, "count", DemoSceneEdit(remove = true)) })
                assertEquals(listOf("list"), edited.script!!.scenes.map { it.id })
                // Changing the tags to mp4 exports an MP4 for the demo that is already recorded.
                val tagged = demos.finish(whenGateFree { demos.updateTags(job.id, listOf("mp4")) })
                assertTrue(tagged.exports.any { it.name == "demo.mp4" })
                assertEquals("Demo ${job.id} has no scene nope.", refusal { whenGateFree { demos.editScene(job.id, "nope", DemoSceneEdit("x")) } }.message)
                // An export type that is not known is refused, and the message lists the allowed
                // types.
                assertEquals("Export as html, mp4, not gif.", refusal { demos.updateTags(job.id, listOf("gif")) }.message)
                // An unknown job id gives 404. Removing "list", now the only scene left, gives
                // 409.
                assertEquals(404, refusal { demos.editScene("not-an-id", "list", DemoSceneEdit("x")) }.code)
                assertEquals(409, refusal { demos.editScene(job.id, "list", DemoSceneEdit(remove = true)) }.code)
            }
        }
    }

    @Test
    fun `stops a running recording or export, and deletes only finished demos`() = runBlocking {
        Workspace().use { ws ->
            val long = DemoRecordRequest(terminal(*(1..12).map { "s$it" to listOf(DemoStep("run", value = "echo $it")) }.toTypedArray()), listOf("html", "mp4"))
            val exporting = DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val slow = demos.recordDemo(DemoRecordRequest(terminal("wait" to listOf(DemoStep("run", value = "sleep 37")))))
                // While one job runs, a new recording is refused with 409, and so is cancelling
                // the running job.
                assertEquals(409, refusal { demos.recordDemo(DemoRecordRequest(good)) }.code)
                assertEquals(409, refusal { demos.cancelJob(slow.id) }.code)
                // Gives the recording time to start its sleep command before the stop.
                delay(1_000)
                // stopJob ends a running job as cancelled.
                val stopped = demos.stopJob(slow.id)
                assertEquals("cancelled", stopped.state)
                // The command is stopped with its shell, and its log goes with it.
                assertFalse(ProcessHandle.allProcesses().anyMatch { it.info().commandLine().orElse("").contains("sleep 37") })
                val dir = ws.home.resolve("demos").resolve(slow.id)
                // The stopped demo keeps its checkpoints, recording and script on disk, but not
                // its log.
                assertEquals(listOf("checkpoints", "recording.json", "script.json"), Files.list(dir).use { it.map { f -> f.fileName.toString() }.sorted().toList() })
                // Once the demo is finished, cancelJob deletes its folder and drops it from the
                // job list.
                demos.cancelJob(slow.id)
                assertFalse(Files.exists(dir))
                assertEquals(emptyList(), demos.listAllJobs())

                // A stop that kills the encoder ends the job cancelled, not as an export problem.
                val job = demos.recordDemo(long)
                // Polls until the export reaches its MP4 step, so the stop lands while encoding.
                awaitUntil(read = { demos.getJob(job.id) }) { it.statusText == "Exporting MP4" }
                assertEquals("cancelled", demos.stopJob(job.id).state)
                job.id
            }
            // After a restart, the job stopped during export still reads as cancelled.
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos -> assertEquals("cancelled", demos.getJob(exporting).state) }
        }
    }

    @Test
    fun `checks needs and app addresses`() = runBlocking {
        Workspace().use { ws ->
            LocalApp(mapOf("/" to ("text/plain" to "up"))).use { app ->
                DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                    val (up, down) = demos.checkNeeds(listOf(DemoNeed("API", "make api", ready = app.origin), DemoNeed("DB", "make db", ready = "tcp://localhost:1")))
                    assertEquals("ready", up.state)
                    // Both a rooted path and a drive path are refused as a need's folder with 400.
                    for (cwd in listOf("\\srv", "C:\\srv")) assertEquals(400, refusal { demos.checkNeed(DemoNeed("API", "make api", cwd, app.origin)) }.code)
                    assertEquals("failed" to "Nothing can start DB here; run it yourself, then check again.", down.state to down.problem)
                    assertEquals("ready", demos.getAppStatus(app.origin).state)
                    // On its own, an address that does not answer is only "down". Asked for the
                    // web surface, it counts as failed and comes with a problem.
                    assertEquals("down", demos.getAppStatus("http://localhost:1").state)
                    val failed = demos.getAppStatus("http://localhost:1", "web")
                    assertEquals("failed", failed.state)
                    assertContains(failed.problem!!, "Nothing answers at http://localhost:1")
                    // Addresses that are not on this machine are refused.
                    assertEquals("\"http://example.com\" must be on this machine (localhost).", refusal { demos.getAppStatus("http://example.com") }.message)
                    // A script whose need is not ready cannot start a recording, and the call is
                    // refused with 409.
                    assertEquals(409, refusal { demos.recordDemo(DemoRecordRequest(good.copy(needs = listOf(DemoNeed("DB", "make db", ready = "tcp://localhost:1"))))) }.code)
                }
            }
        }
    }

    @Test
    fun `the example records its demo and prints its files`() {
        val out = java.io.ByteArrayOutputStream()
        val stdout = System.out
        // Catches the example's output by pointing System.out at a buffer. The finally block puts
        // it back even if main throws.
        System.setOut(java.io.PrintStream(out))
        try {
            example.main(arrayOf("example/app", "example/demo.json"))
        } finally {
            System.setOut(stdout)
        }
        val printed = out.toString()
        assertContains(printed, "Orders from the terminal: succeeded")
        // Each printed line that ends in "bytes)" starts with a file path, and every such path
        // must be an existing file.
        assertTrue(printed.lines().filter { it.endsWith("bytes)") }.map { Path.of(it.substringBefore(" (")) }.all(Files::isRegularFile))
    }
}
