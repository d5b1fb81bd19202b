/*
 * A demo video's timeline: its total length in ms and its segments.
 */
package com.altatix.client.response

data class VideoDemoTimeline(val durationMs: Long, val segments: List<TimelineSegment>)
