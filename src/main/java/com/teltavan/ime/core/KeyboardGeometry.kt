package com.teltavan.ime.core

/**
 * Proportional key layout: each row fills the keyboard width minus the edge pads, and keys share
 * that width according to their weights, with [gap] between adjacent keys.
 */
class KeyboardGeometry(
        private val gap: Float,
        private val pad: Float,
        private val keyHeight: Float,
) {

    /**
     * `rows[r][i]` → per row, its key [Box]s. Every row starts at x = [pad] and its keys are
     * stretched by weight to span the usable width.
     * Degenerate widths return empty rather than dividing by zero.
     */
    fun layout(rows: List<List<Key>>, width: Float): List<List<Box>> {
        val out = ArrayList<List<Box>>(rows.size)
        // This returns an empty list, not one empty list per row, so callers cannot index by row
        // after a non-positive width.
        if (width <= 0f) return out
        val usable = width - pad * 2
        rows.forEachIndexed { r, row ->
            if (row.isEmpty()) {
                out.add(emptyList())
                return@forEachIndexed
            }
            // The floor keeps the divisor positive; if every weight is zero, each key gets width 0
            // instead of NaN.
            val total = row.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.01f)
            // gap spent BETWEEN keys, not added beside the full unit.
            val span = usable - gap * (row.size - 1)
            var x = pad
            val y = r * keyHeight + pad
            val boxes = ArrayList<Box>(row.size)
            row.forEach { key ->
                val w = key.weight / total * span
                // Subtracting gap from the bottom leaves the same gap between rows as between
                // keys. With keyHeight 50, pad 4 and gap 6, row 1 spans y 54..98.
                boxes.add(Box(x, y, x + w, keyHeight + y - gap))
                x += w + gap
            }
            out.add(boxes)
        }
        return out
    }

    // Hit-test: expand each key's effective rect so fat-finger taps in the gaps still land.
    fun hit(rects: List<List<Box>>, x: Float, y: Float): Pair<Int, Int>? {
        // The first match in row-then-key order wins where expanded boxes touch.
        rects.forEachIndexed { r, row ->
            row.forEachIndexed { i, box ->
                if (box.contains(x, y, gap / 2)) return r to i
            }
        }
        return null
    }

    // Total keyboard block height for rowCount rows.
    fun height(rowCount: Int) = rowCount * keyHeight + pad * 2
}
