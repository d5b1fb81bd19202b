package com.altatix.demo.video

import app.demo.CodedException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.RequestMatcher
import app.demo.ScriptWriter
import app.demo.StepDescriber
import com.altatix.client.response.SceneStatus
import com.altatix.client.response.VideoDemoChange
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.AskedLine
import com.altatix.demo.video.script.Reconciling
import com.altatix.demo.video.script.ReconcilingScene
import com.altatix.demo.video.script.ScriptAlign
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

class VideoDemos(
    private val chromeFlows: ChromeFlows,
    private val store: ScriptWriter,
    private val ai: ReconcilerModel,
    private val demoStore: DemoRepository,
    private val demosFlow: StateFlow<List<VideoDemoResponse>>,
) : AutoCloseable {
    /**
     * Fits a recorded take to the scenes of [demo]. Scenes that no longer match what was
     * recorded are written again by the model when it is available.
     */
    private suspend fun fit(
        path: Path,
        demo: DemoFile,
        recorded: ChromeFlows.Recorded,
    ): Fitted {
        val flow = recorded.flow
        val steps = flow.steps
        if (demo.scenes.isNotEmpty()) {
            // This progress update is sent only when there is a script to line up with.
            updateWorkState(path, demo.id, "fitting", "Lining up the ${steps.size} steps you did with the script")
        }
        val alignment = ScriptAlign.align(demo.scenes.map { it.scene() }, steps)
        val stepTimes = steps.map { it.at }
        // These groups tie recorded requests to step times. toRecordedLine reads them for every
        // recorded line sent to the model.
        val groups = RequestMatcher.groupStepCalls(stepTimes, flow.requests, fetchCandidates())

        // Without a script, or when the take does not follow it, the scenes are written
        // from the recorded steps instead.
        if (demo.scenes.isEmpty() || !alignment.followed) {
            // Only steps that have a description get a scene.
            val indices = steps.indices.filter { StepDescriber.describeChromeStep(steps[it]) != null }
            // Fails with 409 when no recorded step has a description, because there would be no
            // scene to write.
            if (indices.isEmpty()) throw CodedException(
                409,
                "Nothing a viewer would notice was recorded: click through the flow and record it again.",
            )
            val notFollowed =
                "The take does not follow the script, so the scenes were written from what was recorded."
            // The note is shown only when a script existed and the take did not follow it. Without
            // a script it is null.
            val note = notFollowed.takeIf { demo.scenes.isNotEmpty() }
            // Without the model, scene ids are 1-based step numbers, so step index 0 becomes
            // "step-1". Each scene's lines and steps hold only that step's index.
            if (!ai.available) {
                // One scene per step, voiced with the step's plain description.
                val scenes =
                    indices.map { i ->
                        SceneFile(id = "step-${i + 1}", screen = listOf(toDemoStep(steps, i)), voice = StepDescriber.describeChromeStep(steps[i]).orEmpty(), status = "written", lines = listOf(i), steps = listOf(i))
                    }
                return Fitted(
                    scenes,
                    emptyList(),
                    listOfNotNull(
                        note,
                        "AI is off, so each step got a plain line. Turn it on and fit the take again for a narration.",
                    ).joinToString(" "),
                )
            }
            updateWorkState(path, demo.id, "fitting", "Writing the scenes and what the narrator says from the ${indices.size} steps you did")
            val scenes =
                ai
                    .reconcile(
                        Reconciling(
                            title = demo.title,
                            origin = flow.origin,
                            scenes = emptyList(),
                            extras = indices.map { toRecordedLine(groups, steps, it) },
                            source = demo.source,
                        ),
                    ).map { r ->
                        SceneFile(id = r.id, screen = r.steps.map { toDemoStep(steps, it) }, voice = r.voice, say = r.say, status = "written", lines = r.steps, steps = r.steps)
                    }
            return Fitted(scenes, emptyList(), note)
        }
        // The take follows the script: every scene keeps its words, and only the ones whose
        // status differs from the take are written again.
        val zipped =
            demo.scenes.zip(alignment.scenes) { file, scene ->
                file.copy(status = scene.status, lines = scene.lines.map { it ?: -1 }, steps = scene.steps, highlight = null)
            }
        val differing = zipped.filter { it.status in SceneStatus.DIFFERS }
        // When every scene matches the take, the model is not called and no note is given.
        if (differing.isEmpty()) return Fitted(zipped, emptyList(), null)
        // Gives "1 line" for one scene and "3 lines" for three.
        val linesLabel = "${differing.size} line${if (differing.size == 1) "" else "s"}"
        if (!ai.available) {
            return Fitted(
                zipped,
                emptyList(),
                "AI is off, so $linesLabel that differ from the take were not written again. Turn it on and fit the take again.",
            )
        }
        // Only the scenes that differ get a rendered clip and their names.
        val reconciling =
            Reconciling(
                title = demo.title,
                origin = flow.origin,
                scenes =
                    zipped.zip(alignment.scenes).mapIndexed { index, (file, scene) ->
                        val differs = file.status in SceneStatus.DIFFERS
                        // Only differing scenes are marked clean and get a rendered frame and
                        // scene names. An asked line counts as recorded when its line index is
                        // zero or more, since unmatched lines were stored as -1 above.
                        ReconcilingScene(
                            id = file.id,
                            voice = file.voice,
                            asked =
                                file.screen.mapIndexed { i, step ->
                                    AskedLine(StepDescriber.describeDemoStep(step), (file.lines.getOrElse(i) { -1 }) >= 0)
                                },
                            extras = scene.extras.map { toRecordedLine(groups, steps, it) },
                            clean = differs,
                            frame = if (differs) renderVideo(recorded, zipped, index) else null,
                            names = if (differs) sceneNames(flow, zipped, index) else emptyList(),
                        )
                    },
                source = demo.source,
            )
        updateWorkState(path, demo.id, "fitting", "Writing again the $linesLabel that no longer match what you did")
        val byScene =
            try {
                // With duplicate ids from the model, associateBy keeps the last one.
                ai.reconcile(reconciling).associateBy { it.id }
            } catch (e: CancellationException) {
                // Cancellation stops the fit; it is not reported as a failure.
                throw e
            } catch (e: Exception) {
                // An exception without a message is reported by its class name, e.g.
                // "IllegalStateException".
                val message = e.message ?: e.javaClass.simpleName
                return Fitted(
                    zipped,
                    emptyList(),
                    "$linesLabel that differ from the take could not be written again ($message)." +
                        " Fit the take again to retry.",
                )
            }
        val changes =
            differing.mapNotNull { file ->
                byScene[file.id]?.takeIf { it.voice != file.voice }?.let {
                    VideoDemoChange(
                        scene = file.id,
                        from = file.voice,
                        to = it.voice,
                        why = it.why,
                    )
                }
            }
        return Fitted(
            zipped.map { file ->
                val r = byScene[file.id] ?: return@map file
                // This positional copy keeps the scene's id, screen, status, lines and steps from
                // the alignment and takes voice, say and highlight from the model's answer.
                file.copy(file.id, file.screen, r.voice, r.say, file.status, file.lines, file.steps, r.highlight, null, null)
            },
            changes,
            null,
        )
    }

    override fun close() {
    }

    class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

    companion object
}
