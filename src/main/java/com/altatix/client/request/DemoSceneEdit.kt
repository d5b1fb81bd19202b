package com.altatix.client.request

/** A change to one scene: new words, or its removal. */
data class DemoSceneEdit(val title: String? = null, val caption: String? = null, val remove: Boolean = false)
