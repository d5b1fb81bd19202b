package com.altatix.demo.video

import app.demo.CodedException
import app.demo.DemoPageExporter
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService
import app.demo.StepDescriber
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class VideoDemos(
    private val chromeFlows: ChromeFlows,
    private val reconciler: ReconcilerModel,
    private val scriptWriter: ScriptWriter,
    private val speechService: SpeechService?,
    private val demoStore: DemoRepository,
) : AutoCloseable
{
    private class Snapshot(
        val stamp: Long,
        val states: Map<String, WorkState>,
        val ids: Set<String>,
        val labels: Map<String, String>,
        val notes: Map<String, String>,
    )

    /**
     * The demo's page as rendered by [DemoPageExporter], pointing at the
     * recorded video of its take.
     */
    suspend fun getDemoLink(demoId: String): String {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        /**
         * A demo with no take answers 409 here, while the file and clip lookups answer 404.
         */
        val recordingId = file.recording ?: throw CodedException(
            409,
            "This demo has no take yet: record it in Chrome first.",
        )
        val recordedFlow = chromeFlows.videoFile(recordingId)
        val page = fetchDemo(demoId)
        return DemoPageExporter.renderHtml(page, DemoPageExporter.videoFileName(recordedFlow))
    }

    /**
     * The recorded video file of a demo's take.
     */
    suspend fun getRecordingFile(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        val recordingId = file.recording ?: throw CodedException(
            404,
            "This demo has no take yet: record it in Chrome first.",
        )
        return chromeFlows.videoFile(recordingId)
    }

    /**
     * A clip cut from the demo's recorded flow.
     */
    suspend fun exportClip(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        val recordingId = file.recording ?: throw CodedException(
            404,
            "This demo has no take yet: record it in Chrome first.",
        )
        val recordedFlow = chromeFlows.loadRecorded(recordingId)
        // A take whose flow has no video is refused with the same 404 as a demo with no take.
        val video = recordedFlow.flow.video
            ?: throw CodedException(404, "This demo has no take yet: record it in Chrome first.")
        // The clip starts 700 ms past the first step that has a description,
        // measured from the video's start; with no such step, 700 ms in.
        val firstShown = recordedFlow.flow.steps.firstOrNull { step ->
            StepDescriber.describeChromeStep(step) != null
        }?.let { step -> step.at - video.startedAt } ?: 0L
        // With the first described step at 10,500 and the video started at 10,000, the offset is
        // 500 and the clip starts at 1,200 ms.
        val startMs = firstShown + 700L
        return chromeFlows.cutClip(recordedFlow.id, startMs)
    }

    /**
     * One scene's narration file, looked up by the scene's id.
     */
    suspend fun getSceneSpeechFile(demoId: String, sceneId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        // A missing scene and a scene whose spoken() is null both answer 404.
        val word = file.scenes.find { it.id == sceneId }?.spoken()
            ?: throw CodedException(404, "This demo has no scene $sceneId.")
        val voice = file.voice ?: throw CodedException(404, "This demo has no voice.")
        // With no speech service, or nothing cached for this voice and text, this is null and the
        // call answers 404.
        val speech = speechService?.cached(voice, word)
        return speech?.file ?: throw CodedException(404, "Scene $sceneId has not been read aloud yet.")
    }

    /**
     * Renders the demo from its recorded video, its page and its scenes'
     * narration files on an IO thread, and returns the produced file.
     */
    suspend fun renderVideo(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        // Checked before any lookup or rendering, so a demo with no take fails without touching
        // the recording or narration files.
        val recordingId = file.recording ?: throw CodedException(
            409,
            "This demo has no take yet: record it in Chrome first.",
        )
        val recordedFlow = chromeFlows.videoFile(recordingId)
        val resolved = fetchDemo(demoId)
        val speech = loadSpeech(file)
        // Narration files by key; one not read aloud yet maps to null.
        val speechMap = speech.mapValues { it.value.file }

        // The render blocks, so it runs on an IO thread. Cancelling the caller interrupts that
        // thread instead of waiting for it to finish.
        return runInterruptible(Dispatchers.IO) {
            zipPage(resolved, recordedFlow, this@VideoDemos, folder, demoId, speechMap)
        }
    }

    companion object {
    }
}
