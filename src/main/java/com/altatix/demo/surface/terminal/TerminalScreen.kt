/*
 * Draws a list of styled text rows into a fixed-size PNG that looks like a terminal window, and
 * reports where the highlighted rows landed. render draws the window chrome and title, wraps every
 * Line into character-limited rows, and picks which window of rows fits. It then draws those rows,
 * writes the file, and measures the box around the visible current rows. Everything, including the
 * returned box, is expressed in unscaled width/height units.
 */
package com.altatix.demo.surface.terminal

import com.altatix.client.response.DemoBox
import app.demo.AwtSetup
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Renders terminal lines as a styled dark terminal window: a title bar with
 * window dots, colored prompts, bright current lines and dim other lines.
 */
class TerminalScreen(
    private val width: Int = 1440,
    private val height: Int = 810,
    /** Render scale: the image is drawn at scale x size. */
    private val scale: Double = 2.0,
) {
    companion object {
        private val bg = Color(0x0F1117)
        private val titleBar = Color(0x1B1E27)
        private val fg = Color(0xD6DEEB)
        private val white = Color(0xFFFFFF)
        private val prompt = Color(0x7FDB8A)
        private val dim = Color(0x5C6370)
    }

    /** One terminal row: plain text plus style. */
    data class Line(val text: String, val command: Boolean, val current: Boolean)

    /**
     * Render [lines] under [title] into a PNG at [path] and return the box
     * around the visible current rows, or null when none is visible.
     */
    fun render(title: String, lines: List<Line>, path: Path): DemoBox? {
        AwtSetup.prepare()
        /**
         * The backing image is size times scale in pixels, e.g. 1440x810 at 2.0 gives 2880x1620.
         */
        val image = BufferedImage(
            (width * scale).toInt(),
            (height * scale).toInt(),
            BufferedImage.TYPE_INT_RGB,
        )
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // After this, all drawing coordinates are logical units, so the layout is identical at
            // any scale.
            g.scale(scale, scale)

            g.color = bg
            g.fillRect(0, 0, width, height)
            g.color = titleBar
            // The 36-unit title bar height is also subtracted when counting visible rows below.
            g.fillRect(0, 0, width, 36)

            val dots = listOf(Color(0xFF5F57), Color(0xFEBC2E), Color(0x28C840))
            dots.forEachIndexed { i, c ->
                g.color = c
                g.fillOval(24 + i * 20, 12, 12, 12)
            }
            g.font = Font("SansSerif", Font.PLAIN, 14)
            g.color = dim
            val shownTitle = title.take(120)
            val titleWidth = g.fontMetrics.stringWidth(shownTitle)
            g.drawString(shownTitle, (width - titleWidth) / 2, 23)

            g.font = Font("Monospaced", Font.PLAIN, 15)
            val fm = g.fontMetrics
            val lineHeight = 22
            val charWidth = fm.charWidth('m')
            val padX = 24
            val padY = 48
            // Wrap width comes from the monospaced 'm' advance and is floored at 20, so chunked
            // always gets a positive size.
            val maxChars = ((width - padX * 2) / charWidth).coerceAtLeast(20)
            // With the defaults this is (810 - 36 - 48) / 22 = 33 rows.
            val visibleRows = (height - 36 - padY) / lineHeight

            // The "$ " prompt is added before wrapping, so it counts toward width and only the
            // first chunk of a command carries it; every chunk keeps its Line's flags.
            val rows = lines.flatMap { line ->
                val text = (if (line.command) "$ " else "") + line.text
                wrapLines(text, maxChars).map { line.copy(text = it) to line.command }
            }.mapIndexed { i, (line, command) -> Triple(i, line, command) }

            // When the rows overflow, the view starts at the first current row.
            val currentIndex = rows.firstOrNull { it.second.current }?.first
            val visibleStart = when {
                rows.size <= visibleRows -> 0
                // E.g. 50 rows, 33 visible, first current at 40 gives min(40, 17) = 17, so the
                // view fills to the end instead of leaving blank rows.
                currentIndex != null -> minOf(currentIndex, rows.size - visibleRows).coerceAtLeast(0)
                else -> rows.size - visibleRows
            }

            val visible = rows.drop(visibleStart).take(visibleRows)
            for ((i, row) in visible.withIndex()) {
                val (_, line, command) = row
                // Row i's baseline sits 6 units above the bottom of its 22-unit slot, with the
                // first baseline at 76.
                val y = 60 + (i + 1) * lineHeight - 6
                val isCurrent = line.current
                // Wrapped continuation chunks lack the prompt and fall to the plain branch even
                // for commands.
                if (command && line.text.startsWith("$ ")) {
                    g.color = if (isCurrent) prompt else prompt.darker().darker()
                    g.drawString("$", padX, y)
                    g.color = if (isCurrent) white else dim
                    g.drawString(line.text.removePrefix("$ "), padX + charWidth * 2, y)
                } else {
                    g.color = if (isCurrent) fg else dim
                    g.drawString(line.text, padX, y)
                }
            }

            val currentRows = visible.mapIndexedNotNull { i, (_, line, _) -> if (line.current) i else null }
            // The PNG is written before the null check, so the file exists even when no box is
            // returned.
            ImageIO.write(image, "png", path.toFile())
            if (currentRows.isEmpty()) return null
            // The box spans the first through last visible current row, including any non-current
            // rows between them, padded 4 units vertically.
            val top = 60 + currentRows.first() * lineHeight - 4.0
            val bottom = 60 + (currentRows.last() + 1) * lineHeight + 4.0
            // The bottom is clamped to 4 units above the image edge.
            return DemoBox(padX - 8.0, top, width - padX * 2 + 16.0, minOf(bottom, height - 4.0) - top)
        } finally {
            g.dispose()
        }
    }

    /**
     * Empty text still yields one blank row so the line keeps its vertical slot.
     */
    private fun wrapLines(text: String, maxChars: Int): List<String> =
        if (text.isEmpty()) listOf("") else text.chunked(maxChars)
}
