/*
 * Finds, reports on and installs FFmpeg, preferring a copy found on the machine over one managed
 * by the downloader. The lookups block, so they run on the IO dispatcher through runInterruptible,
 * which lets coroutine cancellation interrupt them. install reuses both lookups and returns the
 * current status without downloading when a path already exists.
 */
package app.demo

import com.altatix.client.response.FfmpegStatusResponse
import com.altatix.demo.export.FfmpegDownload
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class FfmpegInstaller(
    private val downloader: FfmpegDownload,
    private val tracker: Notifier,
) {
    suspend fun getFfmpegPath(): Path? = runInterruptible(Dispatchers.IO) {
        FfmpegLocator.findFfmpeg() ?: downloader.findExecutable()
    }

    suspend fun getStatus(): FfmpegStatusResponse = runInterruptible(Dispatchers.IO) {
        val machine = FfmpegLocator.findFfmpeg()
        // The machine copy takes precedence, and its status carries no version.
        if (machine != null) return@runInterruptible FfmpegStatusResponse(installed = true, source = "machine")
        val pinned = downloader.findExecutable()
        if (pinned != null) {
            return@runInterruptible FfmpegStatusResponse(
                installed = true,
                source = "installed",
                version = PINNED_RELEASE,
            )
        }
        FfmpegStatusResponse(
            installed = false,
            downloadable = downloader.expectedSize() != null,
            downloadSize = downloader.expectedSize(),
            version = PINNED_RELEASE,
        )
    }

    // Reports progress, completion and failures of the download through the tracker.
    suspend fun install(): FfmpegStatusResponse {
        if (getFfmpegPath() != null) return getStatus()
        val handle = tracker.begin(
            Work(
                kind = JOB_ID,
                title = "Installing FFmpeg for demos",
            ),
        )
        try {
            downloader.ensureFfmpeg()
            handle.done("Installed: demos can make video and pictures.")
        } catch (failure: CancellationException) {
            handle.cancel()
            throw failure
        } catch (failure: CodedException) {
            handle.fail(failure.message)
            throw failure
        }
        // Status is read again so the caller sees the newly installed copy.
        return getStatus()
    }

    companion object {
        private const val JOB_ID = "ffmpeg"
        private const val PINNED_RELEASE = "b6.1.1"
    }
}
