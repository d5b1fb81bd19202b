/*
 * A runtime exception carrying a required message and no cause.
 */
package app.demo

class ProbeException(override val message: String) : RuntimeException(message)
