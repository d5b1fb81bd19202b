package com.altatix.demo.video.render

import com.altatix.client.request.ChromeViewport
import com.altatix.client.response.DemoBox

/** A box together with the viewport it is placed in. */
data class Placed(val box: DemoBox, val viewport: ChromeViewport)
