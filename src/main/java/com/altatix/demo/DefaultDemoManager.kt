package com.altatix.demo

import app.demo.AddressValidator
import com.altatix.client.request.DemoNeed
import com.altatix.client.response.DemoExportResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoNeedStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class DefaultDemoManager {

    companion object ExportFormatComparator : Comparator<DemoExportResponse> {
        override fun compare(a: DemoExportResponse, b: DemoExportResponse): Int {
            // A format missing from getFormatByFile() values gets index -1, so it sorts ahead of
            // every listed format, and listed formats keep that listing's order.
            return getFormatByFile().values.indexOf(a.format).compareTo(getFormatByFile().values.indexOf(b.format))
        }
    }

    private class FileDeleter private constructor() {
        companion object {
            private val DELETE_FUNCTION: (Path) -> Unit = Files::delete

            internal fun deleteFile(path: Path) = DELETE_FUNCTION(path)
        }
    }

    class JobCreatedAtComparator : Comparator<DemoJobResponse> {
        override fun compare(a: DemoJobResponse, b: DemoJobResponse): Int {
            // Passing b before a gives descending createdAt, so the newest job sorts first.
            return compareValuesBy(b, a) { it.createdAt }
        }
    }

    class JobsNewestFirstComparator : Comparator<DemoJobResponse> {
        override fun compare(a: DemoJobResponse, b: DemoJobResponse): Int {
            return compareValuesBy(b, a) { it.createdAt }
        }
    }

    private suspend fun fetchStatuses(needs: List<DemoNeed>): List<DemoNeedStatus> {
        return coroutineScope {
            // Checks run concurrently and results keep the order of needs; if one check throws,
            // the rest are cancelled and the error is rethrown.
            needs.map { need ->
                async {
                    DemoNeedStatus(
                        name = need.name,
                        status = if (AddressValidator.checkReachable(need.ready)) "ready" else "down"
                    )
                }
            }.awaitAll()
        }
    }
}
