package app.demo

import com.altatix.client.request.ChromeNetworkRequest
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.StepCall

object RequestMatcher {
    /**
     * Matches a whole placeholder segment: {id}, :id, <id>, [id] or a lone *.
     */
    private val paramPattern = Regex("""\{[^}]*}|:[^/]+|<[^>]*>|\[[^]]*]|\*""")

    /**
     * Assigns each request to the latest step time at or before it (with 50 ms tolerance),
     * provided it happened within 3 s of that step; keeps at most 12 calls per step.
     */
    fun groupStepCalls(
        times: List<Long>,
        requests: List<ChromeNetworkRequest>,
        candidates: List<DemoCandidate>,
    ): List<List<StepCall>> {
        // Indices of times in ascending time order, so the last index passing a test is the latest
        // step.
        val sortedTimes = times.indices.sortedWith(TimeIndexComparator(times))
        val grouped = Array(times.size) { mutableListOf<StepCall>() }
        // Sorting by time keeps each step's calls chronological, so the 12-call cap keeps the
        // earliest.
        requests.sortedWith(RequestTimeComparator()).forEach { request ->
            val index = sortedTimes.lastOrNull { idx -> times[idx] <= request.at + 50 } ?: return@forEach
            // Requests more than 3000 ms after their step are dropped.
            if (request.at - times[index] > 3_000) return@forEach
            val candidate = findCandidate(request.method, request.path, candidates)
            grouped[index].add(
                StepCall(
                    request.method,
                    request.path,
                    request.status,
                    candidate?.locationOf(),
                    candidate?.file,
                    candidate?.line,
                )
            )
        }
        // One list per entry of times, in input order.
        return grouped.map { it.take(12) }
    }

    /**
     * Picks the endpoint candidate whose path best matches, preferring more literal segment
     * matches and, on equal score, candidates that declare a method.
     */
    fun findCandidate(method: String, path: String, candidates: List<DemoCandidate>): DemoCandidate? {
        val segments = splitPath(path)
        return candidates.asSequence()
            .filter { it.matchesEndpoint(method) }
            .mapNotNull { candidate -> segments.matchPathSegments(candidate)?.let { candidate to it } }
            .maxByOrNull { (candidate, score) -> score * 2 + if (candidate.method != null) 1 else 0 }
            ?.first
    }

    private fun DemoCandidate.locationOf(): String =
        file.substringAfterLast('/') + ":" + line

    /**
     * "/users/7/?x=1" becomes ["users", "7"].
     */
    private fun splitPath(path: String): List<String> =
        path.substringBefore('?').trim('/').split('/').filter { it.isNotEmpty() }

    private fun DemoCandidate.matchesEndpoint(method: String): Boolean =
        kind == "endpoint" && (this.method == null || this.method.equals(method, ignoreCase = true))

    /** Returns the number of literal segments that match, or null when the paths differ. */
    private fun List<String>.matchPathSegments(candidate: DemoCandidate): Int? {
        val candidateSegments = splitPath(candidate.path)
        if (candidateSegments.size != size) return null
        var score = 0
        candidateSegments.indices.forEach { index ->
            val pattern = candidateSegments[index]
            // Placeholders match any segment but add nothing to the score.
            if (paramPattern.matches(pattern)) return@forEach
            if (!pattern.equals(get(index), ignoreCase = false)) return null
            score++
        }
        return score
    }
}
