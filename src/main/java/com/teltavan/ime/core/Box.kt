/*
 * Stores rectangle edges and derives width, height, center and an edge-inclusive point test that
 * slack widens on every side.
 */
package com.teltavan.ime.core

/** Target-area rectangle for soft hit-testing (coordinates only, no drawing). */
class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    /**
     * With slack 2, a box spanning x 0..10 accepts x from -2 to 12.
     */
    fun contains(x: Float, y: Float, slack: Float = 0f): Boolean =
        x >= left - slack && x <= right + slack && y >= top - slack && y <= bottom + slack
}
