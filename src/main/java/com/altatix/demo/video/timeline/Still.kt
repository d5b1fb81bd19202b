/*
 * Value type holding the fromMs and toMs bounds of a still.
 */
package com.altatix.demo.video.timeline

data class Still(val fromMs: Long, val toMs: Long)
