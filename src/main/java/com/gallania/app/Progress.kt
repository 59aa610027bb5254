package com.gallania.app

/**
 * Completion of a listing: 100% once it has a photo, a description, a price
 * and a location.
 */
internal class Progress(
    val photos: Int,
    val description: Boolean,
    val pricing: Boolean,
    val location: Boolean
) {
    /** 0..100. */
    val percent: Int
        get() {
            val done = listOf(photos > 0, description, pricing, location).count { it }
            // Integer division in quarters, so each part adds 25. For example, 3 photos and a
            // description only makes 2 of 4, which gives 50.
            return 100 * done / 4
        }
}
