package com.altatix.client.request

import com.altatix.client.response.DemoBox

/** A named control on screen during a step, with its box in the step's viewport. */
data class ChromeName(val role: String, val name: String, val box: DemoBox)
