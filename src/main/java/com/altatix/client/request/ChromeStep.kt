package com.altatix.client.request

import com.altatix.client.response.DemoBox

/** One step a Chrome recorder saw, with the page it happened on and, when taken, a JPEG data-URL [shot]. */
data class ChromeStep(
    val action: String,
    val target: DemoTarget? = null,
    val value: String? = null,
    val url: String = "",
    val pageTitle: String = "",
    val at: Long = 0,
    val secret: Boolean = false,
    val shot: String? = null,
    val afterUrl: String? = null,
    val box: DemoBox? = null,
    val viewport: ChromeViewport? = null,
    val names: List<ChromeName> = emptyList(),
)
