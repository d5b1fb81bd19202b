package app.demo

/**
 * stop is only stored here; when it runs is up to the caller.
 */
class ProbeTarget(val name: String, val stop: suspend () -> Unit)
