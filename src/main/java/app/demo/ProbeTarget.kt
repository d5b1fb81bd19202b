package app.demo

/**
 * body is only stored here; when it runs is up to the caller.
 */
class ProbeTarget(val name: String, val body: suspend () -> Unit)
