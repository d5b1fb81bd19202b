package app.demo

import com.altatix.client.response.DemoCandidate

/**
 * Supplies the [DemoCandidate]s that can be put on a screen.
 */
fun interface CandidateSource {
    /**
     * This may suspend, and callers get the whole list in one result.
     */
    suspend fun candidates(): List<DemoCandidate>

    companion object {
        /**
         * Offers nothing.
         */
        private val defaults: CandidateSource = CandidateSource { emptyList() }
    }
}
