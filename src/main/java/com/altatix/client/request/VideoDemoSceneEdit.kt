/*
 * One scene's edit, found by id: new voice, line, or removal.
 */
package com.altatix.client.request

data class VideoDemoSceneEdit(val id: String, val voice: String? = null, val say: String? = null, val remove: Boolean = false)
