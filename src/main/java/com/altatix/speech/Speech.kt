package com.altatix.speech

import java.nio.file.Path

/** A line read aloud: its WAV [file] and how long it speaks. */
data class Speech(val file: Path, val durationMs: Long)
