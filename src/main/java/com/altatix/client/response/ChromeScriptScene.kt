/*
 * One scene for the recorder to follow: id, narration and screen lines.
 */
package com.altatix.client.response

data class ChromeScriptScene(val sceneId: String, val voice: String, val screen: List<VideoDemoScreenLine>)
