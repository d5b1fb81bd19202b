/*
 * Turns a moment of the demo timeline into one picture and hands back its raw pixels. render looks
 * up the scene and time, asks Camera for a view on frame scenes, and returns at once when the
 * scene and view have not changed since the last call. Otherwise it paints a card or a recorded
 * frame into the single canvas. drawFrame loads the recorded image through a one-entry cache,
 * crops it, and adds the focus ring and caption box. saveFrame reuses render, so both share the
 * canvas and the last-drawn key.
 */
package app.demo

import com.altatix.client.response.DemoBox
import com.altatix.demo.present.Camera
import com.altatix.demo.present.DemoTimeline
import com.altatix.demo.present.TimelineScene
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Renders the demo frame by frame with pure AWT into one canvas that is reused between frames.
 * Cards get a gradient with centred title and caption; frames get the camera's crop of the
 * recorded image, an optional focus ring and a caption box.
 */
class FrameRenderer(private val timeline: DemoTimeline, private val dir: Path) {
    private val width = timeline.width
    private val height = timeline.height
    private val canvas: BufferedImage = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
    /**
     * This is the canvas's own backing array, so drawing on canvas changes it in place. It holds 3
     * bytes per pixel, for example 1280×720×3 = 2,764,800 bytes.
     */
    private val pixels: ByteArray = (canvas.raster.dataBuffer as DataBufferByte).data

    init {
        AwtSetup.prepare()
    }

    private var cachedFrame: Pair<String, BufferedImage>? = null
    /**
     * Holds the scene id paired with the view from the last render; cards pair with null.
     */
    private var lastKey: Any? = null

    /** The shared BGR buffer of the last rendered frame. Valid until the next [render]. */
    fun render(timeMs: Long): ByteArray {
        val (scene, time) = timeline.at(timeMs)
        val view = if (scene.kind == "frame") Camera.viewFor(scene, time) else null
        val key = scene.id to view
        // The canvas already shows this scene and view, so drawing is skipped. A card keeps the
        // same key for its whole duration and is painted once.
        if (key == lastKey) return pixels
        lastKey = key

        val g = canvas.createGraphics()
        try {
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            )
            // Every kind except "card" goes to drawFrame, but only "frame" gets a view, so any
            // other kind fails in requireNotNull.
            if (scene.kind == "card") drawCard(g, scene) else drawFrame(g, scene, requireNotNull(view))
        } finally {
            g.dispose()
        }
        return pixels
    }

    /** Renders one frame into a PNG. */
    fun saveFrame(timeMs: Long, path: Path) {
        render(timeMs)
        // Writes the canvas even when render returned early, because the canvas still shows this
        // key.
        ImageIO.write(canvas, "png", path.toFile())
    }

    private fun drawCard(g: Graphics2D, scene: TimelineScene) {
        g.paint = GradientPaint(
            width * 0.3f, height * 0.2f, Color(0x26324A), width * 0.9f, height.toFloat(),
            Color(0x0D0F14),
        )
        g.fillRect(0, 0, width, height)

        // Font sizes follow the width: at 1280 the title is 53 and the caption 24.
        val titleFont = Font(Font.SANS_SERIF, Font.BOLD, (width * 0.042).toInt())
        val capFont = Font(Font.SANS_SERIF, Font.PLAIN, (width * 0.019).toInt())
        val titleLines = wrapText(g, scene.title, titleFont, width * 0.8)
        val capLines = wrapText(g, scene.caption, capFont, width * 0.7)

        val titleRow = g.getFontMetrics(titleFont).height
        val capRow = g.getFontMetrics(capFont).height
        // Height of the whole text block; the caption lines and a gap of a third of a title row
        // count only when there is a caption.
        val total =
            titleLines.size * titleRow + if (capLines.isEmpty()) 0 else capLines.size * capRow + titleRow / 3
        // Baseline of the first title line; the block is centred, so height 720 with total 200
        // starts at 260 plus the ascent.
        var y = (height - total) / 2 + g.getFontMetrics(titleFont).ascent

        g.color = Color(0xE8EBF2)
        g.font = titleFont
        for (line in titleLines) {
            g.drawString(line, (width - g.fontMetrics.stringWidth(line)) / 2, y)
            y += titleRow
        }
        y += titleRow / 3
        g.color = Color(0x9AA3B5)
        g.font = capFont
        for (line in capLines) {
            g.drawString(line, (width - g.fontMetrics.stringWidth(line)) / 2, y)
            y += capRow
        }
    }

    private fun drawFrame(g: Graphics2D, scene: TimelineScene, view: Camera.View) {
        val img = loadFrame(requireNotNull(scene.image))
        // Scene coordinates use frameWidth units; an image 2560 wide with frameWidth 1280 gives
        // scale 2, so view x 100 reads source x 200.
        val scale = img.width.toDouble() / scene.frameWidth
        g.color = Color.BLACK
        g.fillRect(0, 0, width, height)
        g.drawImage(
            img, 0, 0, width, height,
            (view.x * scale).toInt(), (view.y * scale).toInt(),
            ((view.x + view.width) * scale).toInt(), ((view.y + view.height) * scale).toInt(),
            null,
        )

        // Canvas pixels per scene unit, applied to both x and y; width 1280 over view width 640
        // gives 2.
        val sx = width / view.width
        val focus: DemoBox? = scene.focus
        // ring scales both the dimming and the ring's opacity; AlphaComposite rejects alpha above
        // 1, so ring must stay within 0 to 1.
        if (focus != null && view.ring > 0.0) {
            // 6 pixels at width 1280, scaled with the canvas.
            val pad = 6 * width / 1280.0
            val hole = RoundRectangle2D.Double(
                (focus.x - view.x) * sx - pad, (focus.y - view.y) * sx - pad,
                focus.width * sx + pad * 2, focus.height * sx + pad * 2, 20.0, 20.0,
            )
            // Dim everything but the focus target, then ring it.
            val dim = Area(Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()))
            dim.subtract(Area(hole))
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (0.28 * view.ring).toFloat())
            g.color = Color.BLACK
            g.fill(dim)
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, view.ring.toFloat())
            g.color = Color(0xFFB020)
            g.stroke = BasicStroke((3 * width / 1280.0).toFloat())
            g.draw(hole)
            // Restores plain drawing so the caption box is not faded by ring.
            g.composite = AlphaComposite.SrcOver
        }

        drawCaptionBox(g, scene.caption)
    }

    private fun drawCaptionBox(g: Graphics2D, caption: String) {
        if (caption.isBlank()) return
        val font = Font(Font.SANS_SERIF, Font.PLAIN, (width * 0.019).toInt())
        val metrics = g.getFontMetrics(font)
        // The width that remains after padding on both sides; at size 24 this is 1100.8 − 43.2 =
        // 1057.6.
        val lines = wrapText(g, caption, font, width * 0.86 - font.size * 1.8)
        val pad = font.size * 0.9
        val vPad = font.size * 0.45
        // The caption is not blank, so lines has at least one entry and maxOf cannot fail.
        val boxWidth = lines.maxOf { metrics.stringWidth(it) } + pad * 2
        val boxHeight = lines.size * metrics.height + vPad * 2
        val x = (width - boxWidth) / 2
        // Puts the bottom of the box at 95% of the height.
        val y = height * 0.95 - boxHeight
        g.color = Color(10, 12, 18, 214)
        g.fill(RoundRectangle2D.Double(x, y, boxWidth, boxHeight, 16.0, 16.0))
        g.color = Color(0xE8EBF2)
        g.font = font
        lines.forEachIndexed { i, line ->
            g.drawString(
                line,
                ((width - metrics.stringWidth(line)) / 2).toFloat(),
                (y + vPad + i * metrics.height + metrics.ascent).toFloat(),
            )
        }
    }

    /** Wraps [text] on whitespace to fit [maxWidth]; a single word wider than that gets its own line. */
    private fun wrapText(g: Graphics2D, text: String, font: Font, maxWidth: Double): List<String> {
        if (text.isBlank()) return emptyList()
        val metrics = g.getFontMetrics(font)
        val lines = ArrayList<String>()
        var line = ""
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // An empty line always takes the word, so a word wider than maxWidth still gets
            // placed.
            if (metrics.stringWidth(candidate) <= maxWidth || line.isEmpty()) {
                line = candidate
            } else {
                lines.add(line)
                line = word
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /** Keeps only the frame it last decoded — never a decoded image per source frame. */
    private fun loadFrame(image: String): BufferedImage {
        // Hits only when the path string matches exactly; any other string for the same file
        // decodes again.
        cachedFrame?.let { if (it.first == image) return it.second }
        val root = dir.normalize()
        val file = root.resolve(image).normalize()
        // Rejects names such as "../x" that normalize to a place outside dir.
        require(file.startsWith(root)) { "A frame lies outside its recording." }
        // ImageIO.read returns null when no reader accepts the file.
        val decoded: BufferedImage = ImageIO.read(file.toFile())
            ?: throw IllegalArgumentException("Frame $image could not be read.")
        cachedFrame = image to decoded
        return decoded
    }
}
