/*
 * Checks script validation, test-value filling, timeline timing, camera framing and the handling
 * of a failed export. Most tests call pure helpers and record nothing. The validator and timeline
 * tests build scripts through the shared script helper and its reusable run step. The timeline and
 * camera tests take a hand-built recording whose checkpoints have a 1000 by 500 frame and an
 * optional focus box. Only the last test starts a DefaultDemoManager, and it runs two recordings
 * one after the other.
 */
package app.demo

import com.altatix.client.request.DemoDatum
import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording
import com.altatix.demo.DefaultDemoManager
import com.altatix.demo.present.Camera
import com.altatix.demo.present.DemoTimeline
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ScriptRulesTest {
    /**
     * The validator knows only the terminal surface, so the unknown-surface message below lists
     * just "terminal".
     */
    private val validator = DemoValidator(listOf(TerminalDemoRecorder()))
    /**
     * Builds a terminal script titled "Demo". Test values can be passed as data so the
     * duplicate-name rule can be reached.
     */
    private fun script(vararg scenes: DemoScene, data: List<DemoDatum> = emptyList()) =
        DemoScript("Demo", "terminal", scenes = scenes.toList(), data = data)
    /**
     * A terminal scene must run a command, so most scenes below include this step to keep that
     * rule from adding a problem of its own.
     */
    private val run = DemoStep("run", value = "ls")

    /**
     * Each assertEquals gives the full list of problems, so no rule other than the one under test
     * may fire. The one exception checks only the first problem.
     */
    @Test
    fun `the validator reports scene ids, targets, test values and the surface's own rules`() {
        assertEquals(
            listOf("Scene id \"Bad\" must be a short lowercase name (a-z, 0-9, -).", "Scene id \"a\" is used twice."),
            validator.validate(script(DemoScene("Bad", "B", steps = listOf(run)), DemoScene("a", "A", steps = listOf(run)), DemoScene("a", "A", steps = listOf(run)))),
        )
        // Step numbers in the message count from 1, so the second step, a run with no value, is
        // reported as "step 2".
        assertEquals(
            listOf("Scene a, step 2: run needs a value."),
            validator.validate(script(DemoScene("a", "A", steps = listOf(DemoStep("expect", value = "x"), DemoStep("run"))))),
        )
        assertEquals(
            listOf("Scene a runs no command; a terminal scene shows one."),
            validator.validate(script(DemoScene("a", "A", steps = listOf(DemoStep("expect", value = "x"))))),
        )
        assertEquals(
            listOf("Unknown surface \"desktop\"; use one of terminal."),
            validator.validate(script(DemoScene("a", "A", steps = listOf(run))).copy(surface = "desktop")),
        )
        // A role target given no role name breaks the rule. Only the first problem is checked, so
        // any further problems for this scene are not pinned down.
        assertEquals(
            "Scene a's focus: give a role exactly when the target is found by role.",
            validator.validate(script(DemoScene("a", "A", focus = DemoTarget("role", "Save"), steps = listOf(run))))[0],
        )
        assertEquals(
            listOf("Test value n is defined twice."),
            validator.validate(script(DemoScene("a", "A", steps = listOf(run)), data = listOf(DemoDatum("n", value = "1"), DemoDatum("n", value = "2")))),
        )
    }

    @Test
    fun `test values are checked by kind and rule, then filled in`() {
        // A valid datum yields null, and each broken rule yields one message.
        assertNull(DemoScriptTemplates.validateDatum(DemoDatum("mail", "email", "ada@example.com")))
        assertEquals("Test value mail (\"ada\") is not a valid email.", DemoScriptTemplates.validateDatum(DemoDatum("mail", "email", "ada")))
        // "12a" fails \d+ even though "12" matches at its start, so the rule must match the whole
        // value.
        assertEquals("Test value n (\"12a\") does not match its own rule /\\d+/.", DemoScriptTemplates.validateDatum(DemoDatum("n", "text", "12a", "\\d+")))
        assertEquals("Test value n cannot refer to another value.", DemoScriptTemplates.validateDatum(DemoDatum("n", value = "{{m}}")))
        assertEquals("Test value name \"1n\" must start with a letter and use letters, digits or _.", DemoScriptTemplates.validateDatum(DemoDatum("1n", value = "x")))
        // The script uses the web surface, and its mock body is a JSON string, so filling can be
        // checked in captions, targets, step values and mock bodies.
        val filled = DemoScriptTemplates.fillScript(
            DemoScript(
                "Demo", "web", data = listOf(DemoDatum("who", value = "A\"da")),
                scenes = listOf(DemoScene("a", "A", "Hi {{ who }}", steps = listOf(DemoStep("fill", DemoTarget("label", "{{who}}"), "{{who}} {{other}}")))),
                mocks = listOf(DemoMock("GET", "/me", body = """{"name": "{{who}}"}""")),
            ),
        )
        // Spaces inside the braces are allowed, and the value's quote goes into the caption
        // unescaped.
        assertEquals("Hi A\"da", filled.scenes[0].caption)
        // A placeholder with no test value of that name stays as written, and no error is raised.
        assertEquals("A\"da {{other}}", filled.scenes[0].steps[0].value)
        assertEquals("A\"da", filled.scenes[0].steps[0].target!!.name)
        // In the mock body the quote comes out as backslash-quote, unlike in the caption, so the
        // filled body is still valid JSON.
        assertEquals("""{"name": "A\"da"}""", filled.mocks[0].body)
    }

    /**
     * Each checkpoint gets a 1000 by 500 frame at scale 2.0. It gets a "focus" box only when a box
     * is passed, and no boxes when null is passed.
     */
    private fun recording(vararg checkpoints: Pair<String, DemoBox?>) = DemoRecording(
        "r", "Title", "/w", startedAt = 0, finishedAt = 0, status = DemoCaptureStatus.SUCCEEDED, surface = "terminal",
        checkpoints = checkpoints.map { (id, box) ->
            DemoCheckpoint(id, id.uppercase(), 0, 0, DemoFrame(1000, 500, 2.0, 0.0, 0.0, listOfNotNull(box?.let { "focus" to it }).toMap()), DemoAsset("checkpoints/$id.png", 1, "x"))
        },
    )

    /**
     * The script has a summary, so a title card is laid first. Scene a's 100-character caption
     * gives it a longer scene than b's "short".
     */
    @Test
    fun `the timeline lays a title card and one timed scene per checkpoint`() {
        val caption = "x".repeat(100)
        val timeline = DemoTimeline.fromRecording(
            recording("a" to null, "b" to DemoBox(100.0, 100.0, 50.0, 50.0)),
            script(DemoScene("a", "A", caption, steps = listOf(run)), DemoScene("b", "B", "short", steps = listOf(run))).copy(summary = "Sum"),
        )
        // The card runs from 0 to 2400 ms. Scene a runs from 2400 to 9700 ms (7300 ms), and scene
        // b from 9700 to 12900 ms (3200 ms).
        assertEquals(listOf("card" to 0L, "frame" to 2400L, "frame" to 9700L), timeline.scenes.map { it.kind to it.startMs })
        assertEquals(12_900L, timeline.durationMs)
        // A time past the end falls into the last scene at its last millisecond: 3200 - 1 = 3199.
        assertEquals("b" to 3199L, timeline.at(99_999).let { it.first.id to it.second })
        // Index 2 is scene b, whose 50 by 50 focus box in the 1000 by 500 frame gives a zoom of
        // 1.6.
        assertEquals(1.6, timeline.scenes[2].zoom)
        // The subtitles leave out the title card and number the scenes from 1, using the
        // timeline's times as hh:mm:ss,mmm.
        assertEquals(
            "1\n00:00:02,400 --> 00:00:09,700\n$caption\n\n2\n00:00:09,700 --> 00:00:12,900\nshort\n",
            SubtitleFormatter.toSrt(timeline),
        )
    }

    @Test
    fun `the camera eases in toward the focus, stays inside the frame, then shows the ring`() {
        // Index 1 is the one checkpoint scene, since a card comes first even with a null script.
        // Its focus box sits at the bottom-right corner of the frame.
        val scene = DemoTimeline.fromRecording(recording("a" to DemoBox(900.0, 450.0, 50.0, 20.0)), null).scenes[1]
        // At 0 ms the view is the whole frame and the ring is not yet showing.
        assertEquals(Camera.View(0.0, 0.0, 1000.0, 500.0, 0.0), Camera.viewFor(scene, 0))
        // By 2000 ms the view has settled at zoom 1.6, so it is 625 by 312.5. A view centred on
        // the box would spill past the frame, so it is pushed back to x = 1000 - 625 = 375 and y =
        // 500 - 312.5 = 187.5.
        val settled = Camera.viewFor(scene, 2000)
        assertEquals(1000.0 / 1.6, settled.width)
        assertEquals(1000.0 - settled.width, settled.x)
        assertEquals(500.0 - settled.height, settled.y)
        assertEquals(1.0, settled.ring)
        // A box with zero width gives a zoom of 1.0.
        assertEquals(1.0, Camera.computeZoom(DemoBox(0.0, 0.0, 0.0, 10.0), 1000, 500))
    }

    @Test
    fun `an export that fails is reported, and the job fails only when nothing exported`() = runBlocking {
        // The FFmpeg path provider returns null, so this exporter has no encoder to run.
        val noFfmpeg = Mp4Exporter(ffmpegPathProvider = { null })
        val script = script(DemoScene("a", "A", steps = listOf(run)))
        Workspace().use { ws ->
            DefaultDemoManager({ ws.home }, { ws.folder }, exporters = listOf(HtmlExporter(), noFfmpeg)).use { demos ->
                val job = demos.recordDemo(DemoRecordRequest(script, listOf("html", "mp4")))
                // Waits for the job to end, whether it succeeded or failed.
                val done = awaitUntil(read = { demos.getJob(job.id) }) { it.state == "succeeded" || it.state == "failed" }
                // The HTML export worked, so the job succeeds, and the failed MP4 export is
                // reported as its problem.
                assertEquals("succeeded", done.state)
                assertContains(done.problem!!, "Demos need FFmpeg")
                // The first job may still hold the one-job gate just after it ends, so this start
                // is retried until the gate lets it through.
                val only = whenGateFree { demos.recordDemo(DemoRecordRequest(script, listOf("mp4"))) }
                val failed = awaitUntil(read = { demos.getJob(only.id) }) { it.state == "succeeded" || it.state == "failed" }
                // When every requested export fails, the job fails with "Export failed".
                assertEquals("failed" to "Export failed", failed.state to failed.statusText)
            }
        }
    }
}
