/*
 * Value type pairing a scene id with its moments list and voiceMs.
 */
package com.altatix.demo.video.timeline

data class TimedScene(val id: String, val moments: List<Long>, val voiceMs: Long)
