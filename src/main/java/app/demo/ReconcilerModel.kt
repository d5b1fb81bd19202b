package app.demo

import com.altatix.demo.video.script.Reconciled
import com.altatix.demo.video.script.Reconciling

/**
 * Reconciles a script through a model; [UNAVAILABLE] stands in when there is no model.
 */
interface ReconcilerModel {
  /**
   * When false, reconcile must not be called: the UNAVAILABLE instance throws
   * IllegalStateException.
   */
  val available: Boolean

  suspend fun reconcile(reconciling: Reconciling): List<Reconciled>

  companion object {
    val UNAVAILABLE: ReconcilerModel =
      object : ReconcilerModel {
        override val available: Boolean = false

        override suspend fun reconcile(reconciling: Reconciling): List<Reconciled> =
          error("No model to write with.")
      }
  }
}
