/*
 * Orders indices into times by the timestamps they refer to, ascending.
 */
package app.demo

internal class TimeIndexComparator(private val times: List<Long>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(times[a], times[b])
}
