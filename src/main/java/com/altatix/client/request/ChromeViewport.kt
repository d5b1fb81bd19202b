/*
 * The size of the tab's viewport during one step that a Chrome recorder posted, which a step's
 * on-screen boxes are measured in.
 */
package com.altatix.client.request

data class ChromeViewport(val width: Int, val height: Int)
