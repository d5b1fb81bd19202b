package app.demo

import com.altatix.client.request.DemoNeed
import com.altatix.demo.needs.NeedRun
import java.nio.file.Path

/**
 * Starts the prerequisites (needs) of a demo.
 */
public interface DemoNeedRunner {
    /**
     * Starts [need] in [sandbox].
     */
    public suspend fun runNeed(
        need: DemoNeed,
        sandbox: Path,
        check: suspend () -> Boolean,
    ): NeedRun

    public companion object {
        /**
         * This is fixed, so create always returns the unavailable runner.
         */
        private val runner: DemoNeedRunner = UnavailableNeedRunner

        /** Returns the active runner. */
        public fun create(): DemoNeedRunner = runner

        /**
         * Starts nothing and never calls check; the returned run only tells the user to start the
         * need by hand.
         */
        private object UnavailableNeedRunner : DemoNeedRunner {
            override suspend fun runNeed(
                need: DemoNeed,
                sandbox: Path,
                check: suspend () -> Boolean,
            ): NeedRun =
                NeedRun(
                    null,
                    false,
                    "Nothing can start ${need.name} here; run it yourself, then check again.",
                )
        }
    }
}
