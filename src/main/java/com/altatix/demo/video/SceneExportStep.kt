package com.altatix.demo.video

import java.nio.file.Path

/**
 * One numbered step of a scene export: marks the demo as exporting the given scene,
 * then continues with the output path.
 */
internal class SceneExportStep(
    private val demos: VideoDemos,
    private val demoId: String,
    private val outputPath: Path
) {
    suspend fun create(sceneIndex: Int, sceneCount: Int) {
        // Set before loadResponses runs; sceneIndex and sceneCount are shown exactly as passed.
        demos.workStates[demoId] = WorkState("exporting", true, "Scene $sceneIndex of $sceneCount")
        demos.loadResponses(outputPath)
    }
}
