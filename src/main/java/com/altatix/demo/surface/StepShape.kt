/*
 * Holds two boolean flags and a string as an immutable value.
 */
package com.altatix.demo.surface

data class StepShape(val target: Boolean, val value: Boolean, val means: String)
