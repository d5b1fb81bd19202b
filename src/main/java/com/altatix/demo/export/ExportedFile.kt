package com.altatix.demo.export

import java.nio.file.Path

/** One export file produced for a given format. */
data class ExportedFile(
    val format: String,
    val path: Path,
)
