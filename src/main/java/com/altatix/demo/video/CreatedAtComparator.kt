package com.altatix.demo.video

import com.altatix.client.response.VideoDemoResponse

/**
 * Orders demos by creation time, newest first.
 */
internal class CreatedAtComparator : Comparator<VideoDemoResponse> {
    /**
     * Comparing b to a reverses order; equal timestamps return zero.
     */
    override fun compare(a: VideoDemoResponse, b: VideoDemoResponse): Int = b.createdAt.compareTo(a.createdAt)
}
