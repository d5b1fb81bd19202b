package app.demo

import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoRecording
import com.altatix.demo.surface.StepShape

/**
 * Drives one application to record a [DemoScript] and returns the recording.
 */
public interface ScriptRunner {

  /** The kind of script this runner handles. */
  public val kind: String?

  /** The actions this runner offers, keyed by name. */
  public val actions: Map<String, StepShape>

  /**
   * Returns the reasons this runner cannot record the script. Empty means accepted.
   */
  public fun checkScript(script: DemoScript): List<String> = emptyList()

  /** Drives the application and returns the recording. */
  public suspend fun runScript(script: DemoScript, options: RecordingOptions): DemoRecording

  /**
   * Empty so that extension members can be declared on ScriptRunner.Companion and called as
   * ScriptRunner.name.
   */
  public companion object
}
