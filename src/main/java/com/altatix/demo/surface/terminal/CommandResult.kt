package com.altatix.demo.surface.terminal

/** The outcome of running one command: its output, exit code, and
 *  whether it timed out. */
data class CommandResult(val output: String, val exitCode: Int?, val timedOut: Boolean = false)
