package com.altatix.demo.video.render

/**
 * Resolves overlapping overlay cues into the contiguous [Shown] segments they produce.
 */
object Overlays {

    /**
     * One target shown over a frame range. [text], [ring] and [box] may each be absent.
     */
    data class Cue(
        val from: Int,
        val until: Int,
        val text: String? = null,
        val ring: Placed? = null,
        val box: Placed? = null,
    )

    /**
     * Cuts [cues] into contiguous segments over `[0, limit)`, so a segment with no cue is kept.
     *
     * Every boundary any cue opens or closes on becomes a cut, so each layer is constant across
     * each emitted segment. A cue covers the cut opening at its own `from` and closing at its own `until`;
     * when several cues cover the same instant the last one wins per layer. Touching segments with
     * identical content are coalesced.
     */
    fun buildShown(cues: List<Cue>, limit: Int): List<Shown> {
        /**
         * No frames means no segments, even with cues.
         */
        if (limit <= 0) return emptyList()
        /**
         * A cue wholly outside the range clamps to zero width.
         */
        val clamped = cues.map { it.copy(from = it.from.coerceIn(0, limit), until = it.until.coerceIn(0, limit)) }
        val live = clamped.filter { it.until > it.from }
        /**
         * 0 and limit are always cuts, so output tiles [0, limit); e.g. limit 100, cue 10..40
         * gives 0-10, 10-40, 40-100.
         */
        val cuts = (live.flatMap { listOf(it.from, it.until) } + listOf(0, limit)).distinct().sorted()
        return cuts.zipWithNext()
            .map { (boundary, end) ->
                // Later cues win.
                val on = live.filter { it.from <= boundary && boundary < it.until }
                // Each layer is picked separately, so one segment can mix one cue's text with
                // another's ring.
                Shown(
                    from = boundary,
                    until = end,
                    text = on.lastOrNull { it.text != null }?.text,
                    ring = on.lastOrNull { it.ring != null }?.ring,
                    box = on.lastOrNull { it.box != null }?.box,
                )
            }
            .fold(mutableListOf<Shown>()) { out, segment ->
                val last = out.lastOrNull()
                // Compare contents only; the frame ranges always differ.
                if (last != null &&
                    last.text == segment.text &&
                    last.ring == segment.ring &&
                    last.box == segment.box
                ) {
                    // Segments are contiguous, so extending until absorbs the next without a gap.
                    out[out.lastIndex] = last.copy(until = segment.until)
                } else {
                    out.add(segment)
                }
                out
            }
    }
}
