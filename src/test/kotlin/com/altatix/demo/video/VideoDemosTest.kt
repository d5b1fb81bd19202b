/*
 * Defines the Studio fixture shared with NarrationTest and the HeldWriter script writer, then
 * tests VideoDemos: writing scripts, fitting a take to a script, writing scenes from recorded
 * steps, and listing, selecting, editing and deleting demos. Studio wires one Notifier,
 * ChromeFlows and VideoDemos to a Workspace; with ai on, the model writer and the reconciler share
 * one AiClient, and with ai off both are the UNAVAILABLE ones, while an explicit writer replaces
 * only the writer. Several tests open a second Studio on the same workspace, so demos stored under
 * one AI setting are read under the other. HeldWriter lets a test read the "writing" state before
 * any script exists.
 */
package com.altatix.demo.video

import app.demo.AiClient
import app.demo.AiScriptReconciler
import app.demo.CandidateSource
import app.demo.FfmpegLocator
import app.demo.ModelScriptWriter
import app.demo.Notifier
import app.demo.OptionalTool
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService
import app.demo.Workspace
import app.demo.awaitUntil
import app.demo.refusal
import com.altatix.ai.StandInChatModel
import com.altatix.client.request.NarratedScript
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.chrome.recordedFlow
import com.altatix.demo.chrome.stillVideo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import com.altatix.demo.video.script.ScriptWriting
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/** A folder with its Chrome recordings and narrated demos, with AI on or off. */
class Studio(
    val ws: Workspace,
    ai: Boolean,
    speech: SpeechService? = null,
    check: OptionalTool = OptionalTool.unavailable,
    writer: ScriptWriter? = null,
    ffmpeg: suspend () -> Path? = { FfmpegLocator.findFfmpeg() },
) : AutoCloseable {
    val notifier = Notifier.create()
    // The flows have their own ffmpeg lookup, so a Studio given ffmpeg = { null } still records
    // takes with video; only the demos see the missing tool.
    val flows = ChromeFlows({ ws.home }, { ws.folder }, { emptyList() }, notifier, { FfmpegLocator.findFfmpeg() })
    private val client = AiClient(StandInChatModel())
    // The demos read home and folder lazily, record takes through the same flows, and report to
    // the same notifier, so the tests can read both from one place.
    val demos = VideoDemos(
        { ws.home }, { ws.folder }, flows, notifier, ffmpeg, CandidateSource { emptyList() },
        writer ?: if (ai) ModelScriptWriter(client) else ScriptWriter.UNAVAILABLE,
        if (ai) AiScriptReconciler(client) else ReconcilerModel.UNAVAILABLE,
        speech, check, null,
    )

    /** A recording with its video, as the Chrome recorder leaves it. */
    suspend fun recording(): String = flows.record(recordedFlow(flows.startUpload { stillVideo(it) }.getValue("id"))).id

    suspend fun settled(id: String): VideoDemoResponse =
        awaitUntil(read = { demos.fetchDemo(id) }) { it.state == "ready" && it.phase == null }

    // Only the demos are closed; the flows and notifier need no closing here.
    override fun close() = demos.close()
}

/** A script writer that answers with [answer] only once [release] is completed. */
class HeldWriter(private val answer: suspend (ScriptWriting) -> NarratedScript) : ScriptWriter {
    /**
     * The test completes this to let writeScript answer; until then, every call waits.
     */
    val release = CompletableDeferred<Unit>()
    override val available = true

    /**
     * Suspends on release, then delegates, so the demo's state can be read while the write is
     * still in progress.
     */
    override suspend fun writeScript(writing: ScriptWriting): NarratedScript {
        release.await()
        return answer(writing)
    }
}

class VideoDemosTest {
    @Test
    fun `writes a script from a description, again on request, and says why not when AI is off`() = runBlocking {
        Workspace().use { ws ->
            // The model waits until the test has read "writing", or it could answer before create does.
            val held = HeldWriter(ModelScriptWriter(AiClient(StandInChatModel()))::writeScript)
            Studio(ws, ai = true, writer = held).use { studio ->
                val created = studio.demos.create(VideoDemoCreate(source = "Open the orders\nclick New order\nfill Name: Ada"))
                // create returns while the held writer waits, so the state is still "writing".
                assertEquals("writing", created.state)
                held.release.complete(Unit)
                val written = studio.settled(created.id)
                assertEquals("Open the orders", written.title)
                // Each source line is kept as its scene's voice.
                assertEquals(listOf("Open the orders", "click New order", "fill Name: Ada"), written.scenes.map { it.voice })
                // A fill line with a name and a value becomes a typed screen description.
                assertEquals("Type “Ada” in “Name”", written.scenes[2].screen.single().description)
                // Rewriting on request keeps the three scenes.
                studio.demos.writeDemoScript(created.id, "say it shorter")
                assertEquals(3, studio.settled(created.id).scenes.size)
                // A blank source gets 400, while a source of 400 001 characters gets 413.
                assertEquals(400, refusal { studio.demos.create(VideoDemoCreate(source = "  ")) }.code)
                assertEquals(413, refusal { studio.demos.create(VideoDemoCreate(source = "x".repeat(400_001))) }.code)
                // A recording without video cannot become a demo, and the message says so.
                val silent = studio.flows.record(recordedFlow(null))
                assertEquals(
                    "This recording has no video, so no demo can be made of it. Record it again in Chrome.",
                    refusal { studio.demos.create(VideoDemoCreate(recording = silent.id)) }.message,
                )
            }
            Studio(ws, ai = false).use { studio ->
                val off = studio.demos.create(VideoDemoCreate(source = "Open the orders"))
                // With AI off, create returns ready at once, and its progress explains why no
                // script was written.
                assertEquals("ready", off.state)
                assertContains(off.progress!!, "AI is off, so the script cannot be written.")
            }
        }
    }

    @Test
    fun `fits a take to its script and writes again the lines that differ`() = runBlocking {
        Workspace().use { ws ->
            Studio(ws, ai = true).use { studio ->
                val script = "fill Email: ada@example.com\nclick Sign in\nclick New order\ncheck Terms"
                // The script's four lines are set against a take of four steps: two fills, then
                // two clicks.
                val demo = studio.demos.create(VideoDemoCreate(source = script))
                studio.settled(demo.id)
                studio.demos.rerecordDemo(demo.id, studio.recording())
                val fitted = studio.settled(demo.id)
                assertEquals(listOf("extra", "done", "done", "skipped"), fitted.scenes.map { it.status })
                assertEquals(listOf(true), fitted.scenes[0].screen.map { it.done })
                // Only the lines that differ from the take, the first and the fourth, are listed
                // as changes and written again.
                assertEquals(listOf("scene-1", "scene-4"), fitted.changes.map { it.scene })
                assertEquals("Type “ada@example.com” in “Email”. Fill in “Password”.", fitted.scenes[0].voice)
                // A matched line keeps its script wording.
                assertEquals("click Sign in", fitted.scenes[1].voice)
                // The take's timeline places each scene after the one before.
                assertTrue(fitted.scenes.zipWithNext().all { (a, b) -> a.untilMs <= b.atMs })
                // The third scene got both rings and camera moves from the take.
                assertTrue(fitted.scenes[2].rings.isNotEmpty() && fitted.scenes[2].camera.isNotEmpty())
                // Rendering again from the same take gives the same statuses.
                assertEquals(fitted.scenes.map { it.status }, studio.demos.renderDemo(demo.id).let { studio.settled(it.id) }.scenes.map { it.status })
            }
            Studio(ws, ai = false).use { studio ->
                val demo = studio.demos.listDemos().single()
                // With AI off, the two differing lines are left as they were, and the note says
                // how to fix that.
                studio.demos.rerecordDemo(demo.id, studio.recording())
                assertEquals(
                    "AI is off, so 2 lines that differ from the take were not written again. Turn it on and fit the take again.",
                    studio.settled(demo.id).note,
                )
            }
        }
    }

    @Test
    fun `writes the scenes from the recorded steps when there is no script`() = runBlocking {
        Workspace().use { ws ->
            Studio(ws, ai = true).use { studio ->
                val demo = studio.settled(studio.demos.create(VideoDemoCreate(recording = studio.recording())).id)
                assertEquals("Sign in and order", demo.title)
                assertEquals(listOf("step-1", "step-2", "step-3", "step-4"), demo.scenes.map { it.id })
                assertEquals("Type “ada@example.com” in “Email”.", demo.scenes[0].voice)
                assertEquals(null, demo.note)
            }
            Studio(ws, ai = false).use { studio ->
                val demo = studio.settled(studio.demos.create(VideoDemoCreate(recording = studio.recording())).id)
                // With AI off, each step gets a plain line; the secret fill's line names only the
                // field, and its screen value is null.
                assertEquals("Fill in “Password”", demo.scenes[1].voice)
                assertEquals(null, demo.scenes[1].screen.single().value)
                assertEquals("AI is off, so each step got a plain line. Turn it on and fit the take again for a narration.", demo.note)
            }
        }
    }

    @Test
    fun `lists, selects, exports, edits and deletes demos`() = runBlocking<Unit> {
        Workspace().use { ws ->
            Studio(ws, ai = true).use { studio ->
                val first = studio.settled(studio.demos.create(VideoDemoCreate(recording = studio.recording())).id)
                val second = studio.settled(studio.demos.create(VideoDemoCreate(source = "Open the orders", title = "Orders")).id)
                // Demos are listed newest first, and the StateFlow agrees with that order.
                assertEquals(listOf(second.id, first.id), studio.demos.listDemos().map { it.id })
                assertEquals(listOf(second.id, first.id), studio.demos.demosFlow.value.map { it.id })
                // Selecting marks the demo active, and exportScript then gives that demo's script
                // with its 4 scenes.
                assertTrue(studio.demos.selectDemo(first.id).active)
                val script = studio.demos.exportScript()!!
                assertEquals(first.id to 4, script.flowId to script.scenes.size)
                assertEquals("Type “ada@example.com” in “Email”", script.scenes[0].screen.single().description)

                // One edit rewrites step-1's line, removes step-2, renames the demo and sets the
                // spotlight effect.
                val edited = studio.demos.editDemo(
                    first.id,
                    VideoDemoEdit(listOf(VideoDemoSceneEdit("step-1", say = "Type the address."), VideoDemoSceneEdit("step-2", remove = true)), "Signing in", effect = "spotlight"),
                )
                assertEquals("Signing in" to "spotlight", edited.title to edited.effect)
                assertEquals(listOf("step-1", "step-3", "step-4"), edited.scenes.map { it.id })
                assertEquals("Type the address.", edited.scenes[0].say)
                // After the spotlight effect, no scene keeps both rings and camera moves.
                assertTrue(edited.scenes.all { it.rings.isEmpty() || it.camera.isEmpty() })
                // 10 ms past the start of the second remaining scene, which is step-3, so
                // editSceneAt changes that scene.
                val at = edited.scenes[1].atMs + 10
                assertEquals("Press it.", studio.demos.editSceneAt(first.id, at, "Press it.").scenes[1].voice)
                // An edit that names an unknown scene is refused and names the id.
                assertEquals("This demo has no scene nope.", refusal { studio.demos.editDemo(first.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("nope")))) }.message)
                // This Studio has no SpeechService, unlike those in NarrationTest, so setting a
                // voice is refused with 400.
                assertEquals(400, refusal { studio.demos.editDemo(first.id, VideoDemoEdit(voice = "en")) }.code)
                // An unknown effect is refused with 400.
                assertEquals(400, refusal { studio.demos.editDemo(first.id, VideoDemoEdit(effect = "blink")) }.code)
                studio.demos.deleteDemo(second.id)
                assertEquals(listOf(first.id), studio.demos.listDemos().map { it.id })
                // A deleted demo is answered with 404.
                assertEquals(404, refusal { studio.demos.fetchDemo(second.id) }.code)
            }
            // This writer is released only at the end of the test, so the demo stays in "writing"
            // throughout.
            val slow = HeldWriter { NarratedScript("Slow", emptyList()) }
            Studio(ws, ai = true, writer = slow).use { studio ->
                val busy = studio.demos.create(VideoDemoCreate(source = "Open the orders"))
                // Editing while the script is being written is refused, with a message asking to
                // wait.
                assertEquals(
                    "This demo's script is being written. Wait for it.",
                    refusal { studio.demos.editDemo(busy.id, VideoDemoEdit(title = "New")) }.message,
                )
                // Releasing the writer lets the held write finish before close runs.
                slow.release.complete(Unit)
            }
        }
    }
}
