package com.altatix.demo.present

import com.altatix.client.response.DemoBox
import kotlin.math.min

internal object Camera {

    /**
     * Pick a subtle punch-in factor that centers the box but stays
     * conservative enough to not fly into the element.
     */
    fun computeZoom(box: DemoBox?, canvasWidth: Int, canvasHeight: Int): Double {
        // A missing or zero-sized box gets no zoom at all.
        if (box == null || box.width <= 0.0 || box.height <= 0.0) return 1.0
        val limitW = (canvasWidth * 0.6) / box.width
        val limitH = (canvasHeight * 0.6) / box.height
        // Capped at 1.6 and floored at 1.0. Example: a 400px box on a 1920x1080 canvas gives
        // 1920*0.6/400 = 2.88, which is capped to 1.6.
        return min(limitW, limitH).coerceIn(1.0, 1.6)
    }

    data class View(val x: Double, val y: Double, val width: Double, val height: Double, val ring: Double)

    /**
     * Compute the camera view inside one frame scene at local time [ms].
     * Eases the zoom in over 40% of the scene (at most 1200ms), then fades
     * the ring in over the following 300ms.
     */
    fun viewFor(scene: TimelineScene, ms: Long): View {
        val canvasWidth = scene.frameWidth.toDouble()
        val canvasHeight = scene.frameHeight.toDouble()
        val focus = scene.focus ?: return View(0.0, 0.0, canvasWidth, canvasHeight, 0.0)

        val zoomInMs = min(1200.0, scene.durationMs.coerceAtLeast(0L) * 0.4)
        /**
         * A zero-length scene skips the ease and starts at full zoom.
         */
        val t = if (zoomInMs <= 0.0) 1.0 else (ms.toDouble() / zoomInMs).coerceIn(0.0, 1.0)
        /**
         * Smoothstep: 0 at t=0 and 1 at t=1, with no jump in speed at either end.
         */
        val eased = t * t * (3 - 2 * t)

        val zoom = 1 + (scene.zoom - 1) * eased
        val viewWidth = canvasWidth / zoom
        val viewHeight = canvasHeight / zoom

        // Center on the box, blended from the frame center.
        val focusX = focus.x + focus.width / 2
        val focusY = focus.y + focus.height / 2
        val centerX = canvasWidth / 2 + (focusX - canvasWidth / 2) * eased
        val centerY = canvasHeight / 2 + (focusY - canvasHeight / 2) * eased

        /**
         * The view is kept inside the canvas. This relies on zoom >= 1, so that canvas minus view
         * is never negative.
         */
        val viewX = (centerX - viewWidth / 2).coerceIn(0.0, canvasWidth - viewWidth)
        val viewY = (centerY - viewHeight / 2).coerceIn(0.0, canvasHeight - viewHeight)

        /**
         * The ring stays at 0 until the zoom-in ends.
         */
        val settle = ((ms - zoomInMs) / 300.0).coerceIn(0.0, 1.0)
        return View(viewX, viewY, viewWidth, viewHeight, settle)
    }
}
