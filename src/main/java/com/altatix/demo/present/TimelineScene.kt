/*
 * Holds one timeline segment: card or frame content, an optional focus box with its zoom, and its
 * start and length in milliseconds.
 */
package com.altatix.demo.present

import com.altatix.client.response.DemoBox

data class TimelineScene(
    val id: String,
    val kind: String,
    val title: String,
    val caption: String,
    val image: String?,
    val frameWidth: Int,
    val frameHeight: Int,
    val focus: DemoBox?,
    val zoom: Double,
    val startMs: Long,
    val durationMs: Long,
)
