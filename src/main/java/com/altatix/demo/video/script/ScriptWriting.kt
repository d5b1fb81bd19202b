/*
 * Holds script source text plus an optional title, current NarratedScript and note.
 */
package com.altatix.demo.video.script

import com.altatix.client.request.NarratedScript

data class ScriptWriting(
  val source: String,
  val title: String? = null,
  val current: NarratedScript? = null,
  val note: String? = null,
)
