/*
 * Scans a list of path and content pairs for routes that demo mode can open and for the local
 * origins where the app's dev server runs. For each file, scan asks every source whose isSupported
 * accepts the path for candidates, then filters, deduplicates, sorts and caps them per surface.
 * Origins are collected separately by originsFor from Vite configs, package.json scripts and
 * application config files, then deduplicated by URL. isCandidatePath applies the same sources
 * plus the config pattern, after excluding dependency, build and test paths.
 */
package app.demo

import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoOrigin

/**
 * Finds where the app runs and which routes demo mode can open, from the project's configuration
 * and routing files.
 *
 * Configuration says where the app runs ([originsFor]); routing files say what it can show. This
 * class selects the [sources] that handle a file and lets them produce candidates.
 */
class DevServerScanner(
    private val sources: List<CandidateLookup> = RouteRegistry.defaultSources()
) {

    /** Whether [path] may hold a route (one of [sources]) or an origin ([configFilePattern]). */
    fun isCandidatePath(path: String): Boolean {
        // Exclusion comes first, so "web/node_modules/x/package.json" is rejected even though it
        // matches configFilePattern.
        if (path.contains(ignoredPathPattern)) return false
        return sources.any { it.isSupported(path) } || path.contains(configFilePattern)
    }

    fun scan(
        files: List<Pair<String, String>>,
        truncated: Boolean
    ): DemoCandidatesResponse {
        // A source that throws for a file contributes nothing instead of failing the scan. Paths
        // over 200 characters or containing "${" are dropped, and only the first candidate of each
        // surface, method and path is kept. A surface not in surfaces has index -1, so it sorts
        // first.
        val raw = files.flatMap { (path, content) ->
            sources
                .filter { it.isSupported(path) }
                .flatMap { source -> runCatching { source.findCandidates(path, content) }.getOrDefault(emptyList()) }
        }
            .filter { it.path.length <= 200 && !it.path.contains("\${") }
            .distinctBy { Triple(it.surface, it.method, it.path) }
            .sortedWith(compareBy({ surfaces.indexOf(it.surface) }, { it.path }, { it.method }))

        // When two files yield the same URL, only the origin from the earlier file is kept.
        val origins = files
            .flatMap { (path, content) -> originsFor(path, content) }
            .distinctBy { it.url }

        // Cap each surface so one can't crowd out the others, then restore the sort order.
        val candidates = raw
            .groupBy { it.surface }
            .values
            .flatMap { it.take(1000) }
            .sortedWith(compareBy({ surfaces.indexOf(it.surface) }, { it.path }, { it.method }))

        // Truncation is also reported when any surface exceeded 1000 candidates: 1200 web plus 10
        // mobile keeps 1010, which is less than raw.size.
        return DemoCandidatesResponse(
            candidates = candidates,
            origins = origins,
            scannedFiles = files.size,
            truncated = truncated || candidates.size < raw.size
        )
    }

    private fun originsFor(path: String, content: String): List<DemoOrigin> {
        // Only the last path segment is compared, so "app/package.json" takes the package.json
        // branch.
        val fileName = path.substringAfterLast('/')
        return when {
            fileName.startsWith("vite.config") -> {
                val port = findMatch(content, """\bport\s*:\s*(\d{2,5})""".toRegex())
                listOf(
                    DemoOrigin(
                        url = "http://localhost:${port?.groupValues?.get(1) ?: "5173"}",
                        file = path,
                        line = port?.let { lineNumberAt(content, it.range.first) } ?: 1,
                        framework = if (port != null) "Vite's configured port" else "Vite's default port"
                    )
                )
            }

            fileName == "package.json" -> {
                buildList {
                    val script = findMatch(content, """(?:--port|-p)\s+(\d{2,5})""".toRegex())
                    // At most one origin is added. An explicit --port or -p anywhere in the
                    // content wins, then Next.js, Create React App and Vite are tried in that
                    // order.
                    when {
                        script != null -> add(
                            DemoOrigin(
                                url = "http://localhost:${script.groupValues[1]}",
                                file = path,
                                line = lineNumberAt(content, script.range.first),
                                framework = "a dev script's --port"
                            )
                        )
                        """"(?:dev|start)"\s*:\s*"[^"]*\bnext\s+dev""".toRegex().containsMatchIn(content) ->
                            add(DemoOrigin("http://localhost:3000", path, 1, "Next.js dev server's default port"))

                        """"start"\s*:\s*"[^"]*react-scripts start""".toRegex().containsMatchIn(content) ->
                            add(DemoOrigin("http://localhost:3000", path, 1, "Create React App's default port"))

                        """"(?:dev|serve)"\s*:\s*"[^"]*\bvite\b""".toRegex().containsMatchIn(content) ->
                            add(
                                DemoOrigin(
                                    url = "http://localhost:5173",
                                    file = path,
                                    line = 1,
                                    framework = "Vite's default port"
                                )
                            )
                    }
                }
            }

            // The whole name must match, such as application.yaml or application.properties.
            fileName.matches(Regex("application\\.(ya?ml|properties|conf)")) -> {
                // The first occurrence of either key wins. "server.port=8081" gives
                // localhost:8081. If there is no port, no origin is produced.
                val port = findMatch(content, """(?:server\.port|port)\s*[:=]\s*(\d{2,5})""".toRegex())
                port?.let {
                    listOf(
                        DemoOrigin(
                            url = "http://localhost:${it.groupValues[1]}",
                            file = path,
                            line = lineNumberAt(content, it.range.first),
                            framework = "the server's configured port"
                        )
                    )
                } ?: emptyList()
            }

            else -> emptyList()
        }
    }

    companion object {
        /** Web routes sort before mobile and terminal ones. */
        private val surfaces = listOf("web", "mobile", "terminal")

        /**
         * Accepts vite.config with js, ts, cjs, mjs, cts or mts, as a whole path segment at the
         * end.
         */
        private val configFilePattern =
            """(?:^|/)(vite\.config\.[cm]?[jt]s|package\.json|application\.(ya?ml|properties|conf))$""".toRegex()
        /**
         * Directory names count only as whole segments followed by "/". Test, spec and stories
         * files are matched by suffix, such as "src/Button.stories.tsx".
         */
        private val ignoredPathPattern =
            """(?:^|/)(node_modules|dist|build|out|\.next|vendor|target|coverage|__tests__|test|tests|e2e|cypress)/|\.(test|spec|stories)\.[jt]sx?$""".toRegex()

        private fun findMatch(content: String, regex: Regex): MatchResult? = regex.find(content)
    }
}
