/*
 * Declares the contract for writing a script from a flow description, with a fallback object that
 * reports no model.
 */
package app.demo

import com.altatix.client.request.NarratedScript
import com.altatix.demo.video.script.ScriptWriting

/**
 * Authors a new script from a description of the flow.
 */
interface ScriptWriter {
  val available: Boolean

  suspend fun writeScript(writing: ScriptWriting): NarratedScript

  companion object {
    /**
     * Reports unavailable, and writeScript throws IllegalStateException through error if it is
     * called anyway.
     */
    val UNAVAILABLE: ScriptWriter =
      object : ScriptWriter {
        override val available: Boolean = false

        override suspend fun writeScript(writing: ScriptWriting): NarratedScript = error("No model to write with.")
      }
  }
}
