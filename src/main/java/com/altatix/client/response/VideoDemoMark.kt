package com.altatix.client.response

import com.altatix.client.request.ChromeViewport

/** A box shown on the timeline from [atMs] until [untilMs], in its viewport. */
data class VideoDemoMark(val atMs: Long, val untilMs: Long, val box: DemoBox, val viewport: ChromeViewport)
