/*
 * A prober that never finds a target: every probe returns null.
 */
package app.demo

import java.nio.file.Path

internal object NullProber : Prober {
    override suspend fun probe(url: String, path: Path, onLine: (String) -> Unit): ProbeTarget? = null
}
