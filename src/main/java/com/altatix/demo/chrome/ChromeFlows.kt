package com.altatix.demo.chrome

import com.altatix.client.response.ChromeFlowResponse
import java.nio.file.Files
import java.nio.file.Path

class ChromeFlows {

    private class ChromeFileDeleter private constructor() {
        companion object {
            private val DELETE_FUNCTION: (Path) -> Unit = Files::delete

            fun deleteFile(path: Path) = DELETE_FUNCTION(path)
        }
    }

    class ChromeFlowsNewestFirstComparator : Comparator<ChromeFlowResponse> {
        override fun compare(a: ChromeFlowResponse, b: ChromeFlowResponse): Int {
            // Passing b before a gives descending createdAt, so the newest flow sorts first.
            return compareValuesBy(b, a) { it.createdAt }
        }
    }
}
