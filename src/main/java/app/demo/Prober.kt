/*
 * Probes a URL and path for a ProbeTarget. The named overload drops the name by default, and both
 * factory functions return NullProber.
 */
package app.demo

import java.nio.file.Path

interface Prober {
    suspend fun probe(url: String, path: Path, onLine: (String) -> Unit): ProbeTarget?

    suspend fun probe(name: String, url: String, path: Path, onLine: (String) -> Unit): ProbeTarget? = probe(url, path, onLine)

    companion object Defaults {
        fun create(): Prober = NullProber

        /** The prober a recorder starts apps with. */
        fun bundled(): Prober = create()
    }
}
