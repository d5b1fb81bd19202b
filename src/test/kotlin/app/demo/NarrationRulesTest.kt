/*
 * Pins the rules that turn a recorded take and a script into a narrated video, each test with
 * small hand-worked numbers. The tests cover aligning take steps with asked steps, building the
 * timeline, and camera moves, request matching and step wording. They also cover reading model
 * answers, overlay pieces, the ffmpeg camera filter and scene cache key, the HTML page and zip,
 * and browser targets. Helpers build role targets with the role "button" and Chrome steps on one
 * local page.
 */
package app.demo

import com.altatix.ai.ModelJson
import com.altatix.client.request.ChromeNetworkRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.NarratedScene
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.TimelineSegment
import com.altatix.client.response.VideoDemoMark
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoTimeline
import com.altatix.demo.video.DemoShape
import com.altatix.demo.video.render.Overlays
import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.demo.video.render.Shown
import com.altatix.demo.video.script.AskedLine
import com.altatix.demo.video.script.Reconciling
import com.altatix.demo.video.script.ReconcilingScene
import com.altatix.demo.video.script.RecordedLine
import com.altatix.demo.video.script.ScriptAlign
import com.altatix.demo.video.timeline.Still
import com.altatix.demo.video.timeline.TimedScene
import com.altatix.speech.Speech
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class NarrationRulesTest {
    private fun target(name: String) = DemoTarget("role", name, "button")
    private fun chrome(action: String, name: String?, at: Long = 0, value: String? = null) =
        ChromeStep(action, name?.let(::target), value, "http://localhost:5173/a", at = at)
    private fun asked(id: String, vararg steps: DemoStep) = NarratedScene(id, steps.toList(), "Line $id")

    @Test
    fun `aligning a take marks scenes done, skipped, reordered or extra`() {
        val steps = listOf(chrome("click", "Save"), chrome("click", "Help"), chrome("navigate", null, value = "/b/"), chrome("click", "Open"))
        // Expected: scene a takes steps 0 and 1, the asked Save and the unasked Help click, and is
        // extra; b is skipped, its navigate matching step 2 despite the trailing slash while its
        // Gone click matches nothing; c is done.
        val alignment = ScriptAlign.align(
            listOf(
                asked("a", DemoStep("check", target(" “save” "))),
                asked("b", DemoStep("navigate", value = "/b"), DemoStep("click", target("Gone"))),
                asked("c", DemoStep("click", target("Open"))),
            ),
            steps,
        )
        assertEquals(listOf("extra", "skipped", "done"), alignment.scenes.map { it.status })
        assertEquals(listOf(0, 1), alignment.scenes[0].steps)
        // For each asked step, the index of the take step that matched it, or null.
        assertEquals(listOf(2, null), alignment.scenes[1].lines)
        // Only one of two swapped steps can stay in order; the other is found out of order.
        val reordered = ScriptAlign.align(listOf(asked("a", DemoStep("click", target("Save"))), asked("b", DemoStep("click", target("Open")))), listOf(steps[3], steps[0]))
        // Sorted, so the test does not rely on which of the two is the reordered one.
        assertEquals(listOf("done", "reordered"), reordered.scenes.map { it.status }.sorted())
        // A take that matches no asked step does not count as followed.
        assertEquals(false, ScriptAlign.align(listOf(asked("a", DemoStep("click", target("X")))), steps).followed)
    }

    @Test
    fun `the timeline cuts still stretches and holds a scene for its voice`() {
        // Three scenes over an 8000 ms take with one still from 2000 to 5500 ms; c has no times.
        val timeline = TimelineBuilder.buildTimeline(
            listOf(TimedScene("a", listOf(1_000), 0), TimedScene("b", listOf(6_000), 3_000), TimedScene("c", emptyList(), 1_000)),
            8_000,
            listOf(Still(2_000, 5_500)),
        )
        // Scene a is split in two around the cut still; b plays, then holds; c only holds.
        assertEquals(
            listOf("a" to false, "a" to false, "b" to false, "b" to true, "c" to true),
            timeline.segments.map { it.scene to it.hold },
        )
        // The still from 2.6 s to 5.1 s is cut out of scene a.
        assertEquals(listOf(0L to 2_600L, 5_100L to 5_500L), timeline.segments.take(2).map { it.fromMs to it.fromMs + it.lengthMs })
        assertEquals(timeline.segments.last().let { it.atMs + it.lengthMs }, timeline.durationMs)
        // Take 6000 ms in b lands at 3500 ms: a's kept pieces of 2600 and 400 ms, then 500 ms into
        // b.
        assertEquals(2_600L + 400L + 500L, TimelineBuilder.resolveTimelineMs(timeline, "b", 6_000))
        // Take 3000 ms of a lies in the cut still, so it lands at 2600 ms, where a's first piece
        // ends.
        assertEquals(2_600L, TimelineBuilder.resolveTimelineMs(timeline, "a", 3_000))
        assertNull(TimelineBuilder.resolveTimelineMs(timeline, "z", 0))
        // At 30 frames per second, 1000 ms is 30 frames and one frame is 33 ms.
        assertEquals(30, TimelineBuilder.msToFrames(1_000))
        assertEquals(33L, TimelineBuilder.framesToMs(1))
    }

    @Test
    fun `cameras zoom toward marks that are small enough, never overlapping`() {
        val viewport = ChromeViewport(1000, 500)
        val marks = listOf(
            VideoDemoMark(1_000, 2_500, DemoBox(100.0, 100.0, 100.0, 50.0), viewport),
            VideoDemoMark(2_000, 3_500, DemoBox(700.0, 300.0, 100.0, 50.0), viewport),
            VideoDemoMark(5_000, 6_500, DemoBox(0.0, 0.0, 900.0, 400.0), viewport),
        )
        val cameras = DemoShape.buildCameras(marks, 0, 4_000, 2000, 1000)
        // Each move starts 350 ms before its mark (1000 to 650, 2000 to 1650); the first ends at
        // 1650, where the second starts, not at 2500. The 900 by 400 mark gets no move.
        assertEquals(listOf(650L to 1_650L, 1_650L to 3_900L), cameras.map { it.atMs to it.untilMs })
        // x is the box centre over the viewport width: (100 + 50) / 1000 = 0.15 and (700 + 50) /
        // 1000 = 0.75.
        assertEquals(listOf(0.15, 0.75), cameras.map { it.x })
        assertEquals(listOf(450L, 450L), cameras.map { it.transitionMs })
        assertEquals(1_332L, DemoShape.estimateSpeechMs("one two three", decorated = true))
        assertEquals(1_500L, DemoShape.estimateSpeechMs("one two three", decorated = false))
    }

    @Test
    fun `requests are tied to the step before them and to the code that answers them`() {
        val candidates = listOf(
            DemoCandidate("terminal", "endpoint", "/api/orders/:id", "api/server.js", 7, "Express", "GET"),
            DemoCandidate("terminal", "endpoint", "/api/orders/7", "api/other.js", 3, "Express"),
            DemoCandidate("web", "page", "/api/orders/7", "web/page.tsx", 1, "Next.js"),
        )
        // The query is ignored and the exact path wins over the :id pattern; the web page with the
        // same path is not taken.
        assertEquals("api/other.js", RequestMatcher.findCandidate("GET", "/api/orders/7?x=1", candidates)!!.file)
        assertEquals("api/server.js", RequestMatcher.findCandidate("GET", "/api/orders/8", candidates)!!.file)
        // With POST nothing matches: the pattern is declared for GET, and the exact path is
        // /api/orders/7.
        assertNull(RequestMatcher.findCandidate("POST", "/api/orders/8", candidates))
        // Steps at 1000 and 5000 ms: /x at 1500 goes to the first step, /api/orders/8 at 4980 to
        // the second though 20 ms before it, and /late at 4500 to neither.
        val calls = RequestMatcher.groupStepCalls(
            listOf(1_000, 5_000),
            listOf(ChromeNetworkRequest("GET", "/api/orders/8", 200, 4_980), ChromeNetworkRequest("GET", "/x", 200, 1_500), ChromeNetworkRequest("GET", "/late", 200, 4_500)),
            candidates,
        )
        assertEquals(listOf(listOf("/x"), listOf("/api/orders/8")), calls.map { step -> step.map { it.path } })
        // The location is the file name without its folders, then the candidate's line.
        assertEquals("server.js:7", calls[1][0].location)
    }

    @Test
    fun `steps are described the way a viewer reads them`() {
        // A filled value is quoted unless the step is secret; a checked radio reads as Choose; a
        // navigation shows path and query but not the host; a blank name gives no line.
        assertEquals("Type “Ada” in “Name”", StepDescriber.describeChromeStep(chrome("fill", "Name", value = "Ada")))
        assertEquals("Fill in “Name”", StepDescriber.describeChromeStep(chrome("fill", "Name", value = "Ada").copy(secret = true)))
        assertEquals("Choose “Gold”", StepDescriber.describeChromeStep(chrome("check", null).copy(target = DemoTarget("role", "Gold", "radio"))))
        assertEquals("Go to /a?q=1", StepDescriber.describeChromeStep(chrome("navigate", null).copy(url = "http://localhost:5173/a?q=1")))
        assertNull(StepDescriber.describeChromeStep(chrome("click", " ")))
        assertEquals("Press Enter in “Search”", StepDescriber.describeDemoStep(DemoStep("press", DemoTarget("label", "Search"), "Enter")))
    }

    @Test
    fun `a model's script is read from its JSON, with clean unique ids`() {
        // JSON is taken from a fenced block or from the prose around it; text with no object gives
        // null.
        assertEquals("{\"a\": 1}", ModelJson.extractJson("Here:\n```json\n{\"a\": 1}\n```\nDone"))
        assertEquals("{\"b\": {}}", ModelJson.extractJson("so {\"b\": {}} ok"))
        assertNull(ModelJson.extractJson("no json here"))
        // Expected: ids are slugged and suffixed to stay unique ("Sign In!" and "sign-in" become
        // sign-in and sign-in-2), and an empty id becomes scene-3 by position. The scene with only
        // an id is dropped, as is the unknown action wave; the role is lower-cased, doubled spaces
        // collapse, and a say equal to the voice becomes null.
        val script = ModelScriptWriter.parseScript(
            """{"title": "T", "scenes": [
              {"id": "Sign In!", "voice": "Sign  in.", "screen": [{"action": "click", "name": "Sign in", "role": "BUTTON"}, {"action": "wave"}]},
              {"id": "sign-in", "voice": "Again.", "say": "Again."},
              {"id": "", "screen": [{"action": "navigate", "value": "/orders"}]},
              {"id": "empty"}
            ]}""",
            title = null,
        )!!
        assertEquals("T", script.title)
        assertEquals(listOf("sign-in", "sign-in-2", "scene-3"), script.scenes.map { it.id })
        assertEquals(DemoStep("click", DemoTarget("role", "Sign in", "button")), script.scenes[0].screen.single())
        assertEquals("Sign in." to null, script.scenes[0].voice to script.scenes[1].say)
        // With no title in the JSON the given title is used; no scenes at all gives null.
        assertEquals("Mine", ModelScriptWriter.parseScript("""{"scenes": [{"voice": "x"}]}""", title = "Mine")!!.title)
        assertNull(ModelScriptWriter.parseScript("""{"scenes": []}""", title = null))
    }

    @Test
    fun `a reconciled answer must cover every differing scene, or every recorded step in order`() {
        val scenes = listOf(
            ReconcilingScene("a", "Old", listOf(AskedLine("Click", true)), emptyList(), differs = true),
            ReconcilingScene("b", "Fine", emptyList(), emptyList(), differs = false),
        )
        val reconciling = Reconciling("Demo", "http://localhost", scenes)
        val answer = """{"scenes": [{"id": "a", "voice": "New", "highlight": {"role": "Button", "name": "Go"}, "why": "moved"}, {"id": "b", "voice": "Other"}]}"""
        // Only differing scenes come from the answer: b's new voice is ignored, and a's highlight
        // role is lower-cased.
        assertEquals(
            listOf(com.altatix.demo.video.script.Reconciled("a", "New", null, DemoTarget("role", "Go", "button"), "moved")),
            AiScriptReconciler.parseScenes(answer, reconciling),
        )
        // An answer that leaves out the differing scene a is refused.
        assertNull(AiScriptReconciler.parseScenes("""{"scenes": [{"id": "b", "voice": "Other"}]}""", reconciling))
        // With no scenes but recorded lines, the answer builds scenes from step indexes, with
        // slugged, unique ids.
        val authoring = Reconciling("Demo", "http://localhost", emptyList(), listOf(RecordedLine(0, "a"), RecordedLine(1, "b"), RecordedLine(2, "c")))
        val authored = AiScriptReconciler.parseScenes("""{"scenes": [{"id": "Open docs", "steps": [0, 1], "voice": "x"}, {"id": "open-docs", "steps": [2], "voice": "y"}]}""", authoring)!!
        assertEquals(listOf("open-docs", "open-docs-2"), authored.map { it.id })
        // Steps 0 and 2 then 1 break the recorded order, so the answer is refused.
        assertNull(AiScriptReconciler.parseScenes("""{"scenes": [{"id": "a", "steps": [0, 2], "voice": "x"}, {"id": "b", "steps": [1], "voice": "y"}]}""", authoring))
        assertContains(AiScriptReconciler.describeScene(scenes[0]), "Scene a — DIFFERS")
    }

    @Test
    fun `overlays are cut into segments where each layer stays the same`() {
        val box = Placed(DemoBox(1.0, 2.0, 3.0, 4.0), ChromeViewport(10, 10))
        // Cues run in frames; a new piece starts wherever the set of shown layers changes, and the
        // box cue to 200 is clipped at the total of 90.
        val shown = Overlays.buildShown(listOf(Overlays.Cue(0, 60, "Hi"), Overlays.Cue(10, 40, ring = box), Overlays.Cue(40, 200, box = box)), 90)
        assertEquals(
            listOf(Shown(0, 10, "Hi"), Shown(10, 40, "Hi", ring = box), Shown(40, 60, "Hi", box = box), Shown(60, 90, box = box)),
            shown,
        )
        // Two touching cues with the same text merge into one piece; a total of zero frames shows
        // nothing.
        assertEquals(listOf(Shown(0, 5, "a")), Overlays.buildShown(listOf(Overlays.Cue(0, 2, "a"), Overlays.Cue(2, 5, "a")), 5))
        assertEquals(emptyList(), Overlays.buildShown(listOf(Overlays.Cue(0, 2, "a")), 0))
    }

    @Test
    fun `the camera filter eases each move, and the cache key follows what is encoded`() {
        // A 1.5 scale adds 0.50 to zoom 1 for frames 0 to 29, eased in and out over 10 frames by
        // the clip term; commas are escaped for the filter graph.
        val filter = SceneEncoder.cameraFilter(listOf(SceneCut.Move(0, 30, 0.25, 0.5, 1.5, 10)), 640, 360)
        assertContains(filter, "zoompan=z='1+(0.50000)*between(on\\,0\\,29)*clip(min((on-0)/10\\,(29-on)/10)\\,0\\,1)")
        assertContains(filter, "s=640x360:fps=30")
        Workspace().use { ws ->
            val source = Files.writeString(ws.root.resolve("take.mp4"), "video")
            val cut = SceneCut("a", listOf(TimelineSegment("a", 0, 1_000, 0, false, 0, 30, 0)), listOf(Shown(0, 30, "Hi")))
            val key = SceneEncoder.cacheKey(source, 640, 360, cut)
            // The key is 32 characters; audio leaves it unchanged, since DemoMp4 mixes voices only
            // when joining scenes, but the effect and the shown text change it.
            assertEquals(32, key.length)
            assertEquals(key, SceneEncoder.cacheKey(source, 640, 360, cut.copy(audio = source)))
            assertNotEquals(key, SceneEncoder.cacheKey(source, 640, 360, cut.copy(effect = "zoom")))
            assertNotEquals(key, SceneEncoder.cacheKey(source, 640, 360, cut.copy(shown = listOf(Shown(0, 30, "Bye")))))
        }
    }

    @Test
    fun `the page shows each line at its time and the zip carries the video and voices`() {
        Workspace().use { ws ->
            val response = VideoDemoResponse(
                "d", "Orders <1>", createdAt = 0, updatedAt = 0,
                scenes = listOf(VideoDemoScene("s1", voice = "Open </script> it", atMs = 0, untilMs = 900), VideoDemoScene("s2", voice = "Save", atMs = 900, untilMs = 2000)),
                // s1 is held for its voice; the page plays the take, so the hold adds nothing to its part.
                timeline = VideoDemoTimeline(2000, listOf(
                    TimelineSegment("s1", 0, 300, 0, false, 0, 9, 0),
                    TimelineSegment("s1", 300, 600, 267, true, 9, 18, 8),
                    TimelineSegment("s2", 900, 1100, 300, false, 27, 33, 9),
                )),
            )
            val html = DemoPageExporter.renderHtml(response, "video.webm")
            // The page plays the take, so s1 covers take 0 to 300 ms only; s2 starts at 300 and
            // runs 1100 ms, to 1400.
            assertContains(html, """"atMs":0,"untilMs":300},{"id":"s2","line":"Save","atMs":300,"untilMs":1400}""")
            assertContains(html, "<title>Orders &lt;1&gt;</title>")
            assertContains(html, "Open \\u003c/script\\u003e it")
            assertEquals("video.webm", DemoPageExporter.videoFileName(ws.root.resolve("take.webm")))
            // The slug trims, lower-cases and turns each run of other characters into one hyphen.
            assertEquals("orders-more", DemoPageExporter.slugify("  Orders & more! "))
            val video = Files.writeString(ws.root.resolve("video.mp4"), "video")
            val wav = Files.writeString(ws.root.resolve("s1.wav"), "wav")
            val zip = DemoPageExporter.export(response, video, ws.root.resolve("out/page.zip"), mapOf("s1" to Speech(wav, 900)))
            // The zip holds the page, the video and each scene's WAV under audio/, in that order.
            ZipFile(zip.toFile()).use { assertEquals(listOf("index.html", "video.mp4", "audio/s1.wav"), it.entries().toList().map { e -> e.name }) }
        }
    }

    @Test
    fun `a web target maps to how the browser finds it`() {
        val role = StepCatalog.toTarget(DemoTarget("role", "Save", "Button", exact = true))
        assertEquals(com.altatix.automator.browser.Target(com.altatix.automator.browser.SelectorKind.ROLE, "Save", com.microsoft.playwright.options.AriaRole.BUTTON, true), role)
        assertEquals(com.altatix.automator.browser.SelectorKind.PLACEHOLDER, StepCatalog.toTarget(DemoTarget("placeholder", "Search")).kind)
        assertNull(StepCatalog.findRole("buton"))
        // A css target throws, with the message naming the accepted kinds.
        assertEquals("A target is found by role, label, text, placeholder or title.", runCatching { StepCatalog.toTarget(DemoTarget("css", "#x")) }.exceptionOrNull()!!.message)
    }
}
