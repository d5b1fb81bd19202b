/*
 * Keeps a map from demo id to its coroutine Job. Launch stores the job and hooks its completion
 * before starting it. On completion the entry is removed, onComplete is told whether the cause was
 * a cancellation, and busy is cleared.
 */
package app.demo

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

internal class JobRegistry(private val onComplete: (String, Boolean) -> Unit) {
  val busy = AtomicBoolean(false)
  val running = ConcurrentHashMap<String, Job>()

  fun hasJob(demoId: String): Boolean = running.containsKey(demoId)

  fun releaseHeld() {
    busy.set(false)
  }

  fun <J : Job> launch(demoId: String, job: J): J {
    running[demoId] = job
    job.invokeOnCompletion { cause -> onJobCompleted(demoId, cause) }
    job.start()
    return job
  }

  suspend fun cancelAndJoin(demoId: String) {
    // An unknown or already finished id returns at once without waiting.
    val job = running[demoId] ?: return
    job.cancel()
    job.join()
  }

  private fun onJobCompleted(demoId: String, cause: Throwable?) {
    running.remove(demoId)
    onComplete(demoId, cause is CancellationException)
    busy.set(false)
  }
}
