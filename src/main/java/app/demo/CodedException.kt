/*
 * Runtime exception that carries an integer code alongside its message text.
 */
package app.demo

class CodedException(val code: Int, override val message: String) : RuntimeException(message)
