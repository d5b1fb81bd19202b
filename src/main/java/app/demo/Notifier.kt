package app.demo

import com.altatix.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the user about background work. The default one, [create], keeps each begun work with its
 * state and last message for the caller to read.
 */
class Notifier private constructor() {
    private val begun = CopyOnWriteArrayList<WorkHandle>()

    /** Every work begun so far, oldest first. */
    val works: List<WorkHandle> get() = begun.toList()

    fun begin(work: Work): WorkHandle = WorkHandle(work).also(begun::add)

    companion object {
        fun create(): Notifier = Notifier()
    }
}

/** One begun work: "running" until it is done, failed or cancelled. */
class WorkHandle(val work: Work) {
    @Volatile
    var state: String = "running"
        private set

    @Volatile
    var message: String? = null
        private set

    fun done(message: String) = end("done", message)

    fun fail(message: String) = end("failed", message)

    fun cancel() = end("cancelled", null)

    private fun end(state: String, message: String?) {
        this.message = message
        this.state = state
    }
}
