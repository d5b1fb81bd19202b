package app.demo

import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.Shown
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a [Shown] overlay onto a single picture: the text as a caption, and the highlighted
 * element pointed out (drawn as a rounded outline, a bold bounding box, or a spotlight that dims everything except the element). The
 * element comes as coordinates in its viewport (see [Placed]) and is scaled onto the picture.
 */
class ImageOverlay(private val width: Int, private val height: Int, private val style: String) {
    init {
        require(width > 0 && height > 0) { "An overlay is drawn on a picture with a size." }
        AwtSetup.prepare()
    }

    /** Writes the overlay onto a [width] x [height] image and saves it as a PNG at [path]. */
    fun writePng(
        shown: Shown,
        path: Path,
    ): Path {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            shown.ring?.let {
                when (style) {
                    "spotlight" -> drawSpotlight(g, it)
                    "none" -> Unit
                    else -> drawOutline(g, it, ringColor, maxOf(width / 480.0, 2.0))
                }
            }
            // The drawing order puts the box over the ring and the caption over both.
            shown.box?.let { drawOutline(g, it, boxColor, maxOf(width / 320.0, 3.0)) }
            shown.text?.takeIf { it.isNotBlank() }?.let { drawCaption(g, it) }
        } finally {
            g.dispose()
        }
        // ImageIO.write returns false when no PNG writer is found, so this throws instead of
        // returning a missing file.
        check(ImageIO.write(image, "png", path.toFile())) { "An overlay picture could not be written." }
        return path
    }

    private fun drawOutline(
        g: Graphics2D,
        placed: Placed,
        color: Color,
        stroke: Double,
    ) {
        // Padding by the stroke width keeps the centred line off the element's own edge.
        val rect = scaledBounds(placed, stroke) ?: return
        g.stroke = BasicStroke(stroke.toFloat())
        g.color = color
        g.draw(rect)
    }

    /** A spotlight: dim everything EXCEPT the element (a hole over its bounds) and frame it. */
    private fun drawSpotlight(
        g: Graphics2D,
        placed: Placed,
    ) {
        val pad = maxOf(width / 160.0, 6.0)
        val hole = scaledBounds(placed, pad) ?: return
        val dim = Area(Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()))
        // The element's padded bounds are cut out, so only the surroundings are dimmed.
        dim.subtract(Area(hole))
        g.color = Color(0, 0, 0, 140)
        g.fill(dim)
        g.stroke = BasicStroke(maxOf(width / 960.0, 1.5).toFloat())
        g.color = Color(255, 255, 255, 90)
        g.draw(hole)
    }

    /** Maps the element's viewport box onto the picture, scaled to fit and centred, grown by [pad] on each side. */
    private fun scaledBounds(
        placed: Placed,
        pad: Double,
    ): RoundRectangle2D? {
        val (rect, viewport) = placed
        // An empty viewport would divide by zero, so nothing is drawn for it.
        if (viewport.width <= 0 || viewport.height <= 0) return null
        // Scale to fit: the smaller ratio keeps the whole viewport inside the picture. A 1000x1000
        // viewport on 1920x1080 gives factor 1.08, left 420, top 0.
        val factor = min(width.toDouble() / viewport.width, height.toDouble() / viewport.height)
        val left = (width - viewport.width * factor) / 2
        val top = (height - viewport.height * factor) / 2
        return RoundRectangle2D.Double(
            left + rect.x * factor - pad,
            top + rect.y * factor - pad,
            rect.width * factor + 2 * pad,
            rect.height * factor + 2 * pad,
            12.0,
            12.0,
        )
    }

    private fun drawCaption(
        g: Graphics2D,
        text: String,
    ) {
        // The font size is 2.1% of the width, at least 12. At 1920 wide it is 40.
        val font = Font(Font.SANS_SERIF, Font.PLAIN, max((width * 0.021).toInt(), 12))
        val metrics = g.getFontMetrics(font)
        val hPad = 0.9 * font.size
        val vPad = 0.45 * font.size
        val lines = wrapText(g, text, font, width * 0.86 - 2 * hPad)
        val boxW = lines.maxOf { metrics.stringWidth(it) } + 2 * hPad
        val boxH = lines.size * metrics.height + 2 * vPad
        val boxX = (width - boxW) / 2
        // The caption box's bottom sits at 95% of the height.
        val boxY = (height * 0.95) - boxH
        g.color = Color(10, 12, 18, 214)
        g.fill(RoundRectangle2D.Double(boxX, boxY, boxW, boxH, 16.0, 16.0))
        g.color = Color(0xE8EBF2)
        g.font = font
        lines.forEachIndexed { i, line ->
            g.drawString(
                line,
                ((width - metrics.stringWidth(line)) / 2).toFloat(),
                (boxY + vPad + i * metrics.height + metrics.ascent).toFloat(),
            )
        }
    }

    private fun wrapText(
        g: Graphics2D,
        text: String,
        font: Font,
        maxWidth: Double,
    ): List<String> {
        val metrics = g.getFontMetrics(font)
        val out = ArrayList<String>()
        for (paragraph in text.lines()) {
            var line = ""
            for (word in paragraph.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // A single word wider than maxWidth still gets its own line and is never split.
                if (metrics.stringWidth(candidate) > maxWidth && line.isNotEmpty()) {
                    out.add(line)
                    line = word
                } else {
                    line = candidate
                }
            }
            if (line.isNotEmpty()) out.add(line)
        }
        // This fallback keeps the list non-empty, since the maxOf call in drawCaption throws on an
        // empty list.
        return out.ifEmpty { listOf(text.trim()) }
    }

    private companion object {
        val boxColor = Color(0xFF3B30)
        val ringColor = Color(0xFFB020) // the element emphasis, amber
    }
}
