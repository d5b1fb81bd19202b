package app.demo

import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps a [Prober] so only one run touches the probe at a time.
 *
 * [predicate] is what "the app is reachable" means. When it accepts the url, the delegate is not asked and the url
 * itself is the answer.
 */
class LockedResolver(
    private val delegate: Prober,
    private val predicate: suspend (String) -> Boolean = HttpProbe::isReachable,
) : Prober {
    /**
     * The Mutex is not reentrant, so a delegate that calls back into this same resolver would
     * suspend forever.
     */
    private val lock = Mutex()

    override suspend fun probe(
        url: String,
        path: Path,
        onLine: (String) -> Unit,
    ): ProbeTarget? = lock.withLock {
        // The predicate runs while the lock is held, so a slow reachability check delays every
        // other caller.
        if (predicate(url)) {
            return@withLock ProbeTarget(url, noop)
        }
        val found = delegate.probe(url, path, onLine)
        // Only the delegate's name is kept. Its action is swapped for noop, so nothing from the
        // delegate runs through the returned target.
        found?.let { ProbeTarget(it.name, noop) }
    }

    override suspend fun probe(
        name: String,
        url: String,
        path: Path,
        onLine: (String) -> Unit,
    ): ProbeTarget? = lock.withLock {
        if (predicate(url)) {
            return@withLock ProbeTarget(url, noop)
        }
        val found = delegate.probe(name, url, path, onLine)
        found?.let { ProbeTarget(it.name, noop) }
    }

    private companion object {
        private val noop: suspend () -> Unit = {}
    }
}
