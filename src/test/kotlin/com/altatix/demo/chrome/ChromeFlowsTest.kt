/*
 * Builds what a Chrome recorder posts and a short webm with a frozen stretch, then drives
 * ChromeFlows end to end with them. recordedFlow makes four steps on two paths of one origin, each
 * carrying a one-colour JPEG data URL unless shots is false, and attaches the given upload id as
 * the video. stillVideo writes the file that the block passed to startUpload must fill. The tests
 * record a flow, then list it, serve it, cut frames from it and delete it, and also hand it to
 * DefaultDemoManager to build a web demo. Each test runs in its own Workspace, which use closes,
 * and stillVideo needs ffmpeg on the path.
 */
package com.altatix.demo.chrome

import app.demo.DemoRecorder
import app.demo.FfmpegLocator
import app.demo.Notifier
import app.demo.Workspace
import app.demo.awaitUntil
import app.demo.refusal
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoBox
import com.altatix.demo.DefaultDemoManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A recording as a Chrome recorder posts it: two pages, JPEG shots, a secret fill and the tab's video. */
fun recordedFlow(videoId: String?, shots: Boolean = true): ChromeFlowRequest {
    // Paints a 640 by 360 image in one colour and returns it as a JPEG data URL, the form the
    // recorder posts; every step on the same page gets the same colour.
    fun shot(color: Color): String {
        val image = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 640, 360) }.dispose()
        // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs in order to write
        // anything.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)
    }
    val origin = "http://localhost:5173"
    val viewport = ChromeViewport(640, 360)
    // Clicks target a button by role and all other actions a textbox; the page title is "Sign in"
    // on /login and "Orders" elsewhere; times are 1 000 + at, so the four steps fall at 1 300, 1
    // 600, 1 900 and 4 200 ms; afterUrl gets the origin prefixed to it.
    fun step(action: String, name: String?, value: String?, url: String, at: Long, color: Color, secret: Boolean = false, afterUrl: String? = null) =
        ChromeStep(
            action, name?.let { DemoTarget("role", it, if (action == "click") "button" else "textbox") }, value, "$origin$url",
            if (url == "/login") "Sign in" else "Orders", 1_000 + at, secret, shot(color).takeIf { shots }, afterUrl?.let { origin + it },
            DemoBox(100.0, 100.0, 80.0, 30.0), viewport,
        )
    // With a null videoId there is no video, so tests that pass null need no upload; the 4 000 and
    // 320 by 240 match the file stillVideo makes.
    return ChromeFlowRequest(
        title = "Sign in and order",
        origin = origin,
        startUrl = "$origin/login",
        steps = listOf(
            step("fill", "Email", "ada@example.com", "/login", 300, Color.RED),
            step("fill", "Password", "hunter2", "/login", 600, Color.RED, secret = true),
            step("click", "Sign in", null, "/login", 900, Color.BLUE, afterUrl = "/orders"),
            step("click", "New order", null, "/orders", 3_200, Color.GREEN),
        ),
        video = videoId?.let { ChromeFlowRequest.Video(it, "webm", "native", 4_000, 320, 240, 0, 1_000) },
    )
}

/** A 4 s video whose frames stand still from 1 s to 3 s. */
fun stillVideo(file: Path): Long {
    // The first branch plays 1 s of test pattern, and tpad then clones its last frame for 2 s, so
    // the picture stands still from 1 s to 3 s; concat appends 1 s of moving pattern, making 4 s
    // at 30 fps in VP9 webm, and -y overwrites the target.
    val made = ProcessBuilder(
        "ffmpeg", "-v", "error", "-y", "-filter_complex",
        "testsrc=size=320x240:rate=30:duration=1,tpad=stop_mode=clone:stop_duration=2[a];" +
            "testsrc=size=320x240:rate=30:duration=1[b];[a][b]concat=n=2:v=1:a=0[v]",
        "-map", "[v]", "-c:v", "libvpx-vp9", "-f", "webm", file.toString(),
    ).inheritIO().start().waitFor()
    // A non-zero exit stops the test here with a clear message instead of failing later on an
    // empty or missing file.
    check(made == 0) { "ffmpeg could not make the video." }
    // The size is what the startUpload block returns.
    return Files.size(file)
}

class ChromeFlowsTest {
    /**
     * Home and folder are read through lambdas on each use; the notifier is a parameter so a test
     * can keep a handle on it and read its works.
     */
    private fun flows(ws: Workspace, notifier: Notifier = Notifier.create()) =
        ChromeFlows({ ws.home }, { ws.folder }, DemoRecorder()::checkScript, notifier, { FfmpegLocator.findFfmpeg() })

    @Test
    fun `keeps a posted recording with its shots and video, lists, serves and deletes it`() = runBlocking {
        Workspace().use { ws ->
            val notifier = Notifier.create()
            val flows = flows(ws, notifier)
            // The block is handed the path to write the upload to; the "id" entry of the returned
            // map names the upload, and getValue throws if that entry is absent.
            val upload = flows.startUpload { stillVideo(it) }.getValue("id")
            val flow = flows.record(recordedFlow(upload))
            // The two pages give two scenes, and the setup's single entry holds the start path.
            assertEquals(listOf("s1", "s2"), flow.script.scenes.map { it.id })
            assertEquals("/login", flow.script.setup.single().value)
            // The secret password fill produces the only note, and its value is dropped from the
            // recorded steps at index 1.
            assertContains(flow.notes.single(), "A password typed on Sign in was left out")
            assertEquals(listOf("fill", "fill", "click", "click"), flow.recorded.map { it.action })
            assertEquals(null, flow.recorded[1].value)
            assertEquals("/api/chrome/flows/${flow.id}/video", flow.video!!.url)
            // Recording the flow left exactly one work on the notifier, and it finished.
            assertEquals("done", notifier.works.single().state)
            assertEquals(listOf(flow.id), flows.refreshRecordings().map { it.id })
            // The flows StateFlow agrees with the reread listing.
            assertEquals(listOf(flow.id), flows.flows.value.map { it.id })
            assertEquals(flow.title, flows.getRecording(flow.id).title)
            // Index 2 is the third step's shot.
            assertTrue(Files.size(flows.getShot(flow.id, 2)) > 0)
            // The webm upload is served under the name video.mp4.
            assertEquals("video.mp4", flows.getVideo(flow.id).fileName.toString())
            flows.deleteRecording(flow.id)
            assertEquals(emptyList(), flows.refreshRecordings())
            // Once deleted, the recording is answered with 404.
            assertEquals(404, refusal { flows.getRecording(flow.id) }.code)
            assertEquals(
                "Nothing was recorded: click through the app, then stop.",
                refusal { flows.record(recordedFlow(null).copy(steps = emptyList())) }.message,
            )
            // 201 copies of the first step are refused as a bad request, while the four-step flow
            // is accepted.
            val many = recordedFlow(null).let { it.copy(steps = List(201) { _ -> it.steps[0] }) }
            assertEquals(400, refusal { flows.record(many) }.code)
            // An id made of parent-folder segments is answered as an unknown video.
            assertEquals("There is no such video.", refusal { flows.record(recordedFlow("../../etc")) }.message)
        }
    }

    @Test
    fun `finds the still stretches of the video once and keeps the frames it cuts`() = runBlocking {
        Workspace().use { ws ->
            val flows = flows(ws)
            val flow = flows.record(recordedFlow(flows.startUpload { stillVideo(it) }.getValue("id")))
            // Before any scan, cachedOnly returns an empty list, so no detection has run.
            assertEquals(emptyList(), flows.loadStills(flow.id, cachedOnly = true))
            // A full load runs detection and finds the single still, starting within 100 ms of the
            // 1 000 ms where stillVideo's cloned frames begin.
            val stills = flows.loadStills(flow.id)
            assertEquals(1, stills.size)
            assertEquals(1_000.0, stills[0].fromMs.toDouble(), 100.0)
            // After that, cachedOnly returns the same list, so the result was stored.
            assertEquals(stills, flows.loadStills(flow.id, cachedOnly = true))
            // The frame file is named after its millisecond offset.
            val frame = flows.getFrame(flow.id, 2_000)
            assertEquals("2000.jpg", frame.fileName.toString())
            val made = Files.getLastModifiedTime(frame)
            assertEquals(frame, flows.getFrame(flow.id, 2_000))
            // A second call returns the same path and leaves the modification time as it was, so
            // the frame is cut once and then reused.
            assertEquals(made, Files.getLastModifiedTime(frame))
            // The frame has the video's 320 width, not the viewport's 640.
            assertEquals(320, ImageIO.read(frame.toFile()).width)
        }
    }

    @Test
    fun `a recording becomes a web demo of its pictures`() = runBlocking {
        Workspace().use { ws ->
            val flows = flows(ws)
            DefaultDemoManager({ ws.home }, { ws.folder }).use { demos ->
                val flow = flows.record(recordedFlow(null))
                // submitRecording starts a job, and awaitUntil polls getJob until the job leaves
                // "exporting"; job.problem becomes the failure message.
                val started = demos.submitRecording(flows.loadRecorded(flow.id))
                val job = awaitUntil(read = { demos.getJob(started.id) }) { it.state != "exporting" }
                assertEquals("succeeded", job.state, job.problem)
                assertEquals(listOf("s1", "s2"), job.recording!!.checkpoints.map { it.id })
                assertEquals(listOf("demo.html"), job.exports.map { it.name })
                // A flow recorded without shots is refused with 409, because a web demo is made of
                // pictures.
                val bare = flows.record(recordedFlow(null, shots = false))
                assertEquals(409, refusal { demos.submitRecording(flows.loadRecorded(bare.id)) }.code)
            }
        }
    }
}
