/*
 * A project scan: candidates, origins, files read, and whether it was truncated.
 */
package com.altatix.client.response

data class DemoCandidatesResponse(
    val candidates: List<DemoCandidate>,
    val origins: List<DemoOrigin>,
    val scannedFiles: Int,
    val truncated: Boolean,
)
