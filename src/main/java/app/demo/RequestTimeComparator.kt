/*
 * Orders network requests by their at timestamp, earliest first, so groupStepCalls handles them in
 * time order.
 */
package app.demo

import com.altatix.client.request.ChromeNetworkRequest

internal class RequestTimeComparator : Comparator<ChromeNetworkRequest> {
    override fun compare(a: ChromeNetworkRequest, b: ChromeNetworkRequest): Int = compareValues(a.at, b.at)
}
