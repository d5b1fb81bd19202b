package app.demo

import com.altatix.client.response.DemoCandidate

/**
 * A source whose routes are found inside a file's content by [routePattern].
 *
 * The rule carries the groups that hold the path and the method, plus an optional guard that the
 * content must match and an optional base path that prefixes endpoint routes.
 */
class RouteCandidateSource(
    val framework: String,
    private val surface: String,
    private val kind: String,
    private val pattern: Regex,
    private val routePattern: Regex,
    private val pathGroup: Int = 1,
    private val methodGroup: Int? = null,
    private val defaultMethod: String? = null,
    private val guardPattern: Regex? = null,
    private val basePattern: Regex? = null
) : CandidateLookup {

    override fun isSupported(path: String): Boolean = pattern.containsMatchIn(path)

    override fun findCandidates(path: String, content: String): List<DemoCandidate> {
        // When a guard is set, content that lacks it yields nothing.
        if (guardPattern != null && !guardPattern.containsMatchIn(content)) return emptyList()

        // Only the first base match counts, with trailing slashes removed. No pattern or no match
        // leaves it empty.
        val base = basePattern?.find(content)?.groupValues?.get(1)?.trimEnd('/').orEmpty()

        // A [pathGroup] or [methodGroup] beyond the regex's groups throws, and the scan drops this
        // file.
        return routePattern.findAll(content).mapNotNull { match ->
            // An endpoint without a path of its own falls back to the base path.
            val routePath = match.groups[pathGroup]?.value?.trim() ?: run {
                // An empty but matched group is kept as "".
                if (kind != "endpoint" || base.isEmpty()) return@mapNotNull null
                ""
            }
            // Screen routes never take the base path.
            val full = if (kind == "screen") routePath else joinPath(base, routePath)
            // A method group that took no part falls back to [defaultMethod]. The result is null
            // if neither gives one.
            val httpMethod = methodGroup
                ?.let { match.groups[it]?.value?.uppercase() ?: defaultMethod }
                ?: defaultMethod
            candidate(full, path, content, match, httpMethod)
        }.toList()
    }

    private fun candidate(full: String, path: String, content: String, match: MatchResult, method: String?) =
        DemoCandidate(
            surface,
            kind,
            full,
            path,
            lineNumberAt(content, match.range.first),
            framework,
            method
        )
}
