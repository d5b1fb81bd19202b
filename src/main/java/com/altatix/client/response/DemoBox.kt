package com.altatix.client.response

/** A box in CSS pixels of its viewport. */
data class DemoBox(val x: Double, val y: Double, val width: Double, val height: Double)
