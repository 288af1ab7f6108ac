/*
 * Parses a little-endian byte buffer of glyph templates into buckets keyed by exact stroke count.
 * Lookups stay empty until load succeeds. A repeated load adds to the same buckets, but charCount
 * and loaded reflect only the latest call.
 */
package com.teltavan.ime.core

/** Binary handwriting template model ("HWD1" header), grouped by stroke count. */
class HwModel {
    class Template(val code: Int, val strokes: Array<FloatArray>) {
        /**
         * code is a Unicode code point, so text may hold two UTF-16 units.
         */
        val text: String = String(Character.toChars(code))
    }

    private val byStrokeCount = HashMap<Int, MutableList<Template>>(32)
    var charCount = 0; private set
    var points = 12; private set
    var loaded = false; private set

    fun load(bytes: ByteArray): Boolean {
        // The magic, count and point count take 8 bytes.
        if (bytes.size < 8) return false
        if (bytes[0] != 'H'.code.toByte() || bytes[1] != 'W'.code.toByte() ||
            bytes[2] != 'D'.code.toByte() || bytes[3] != '1'.code.toByte()) return false
        var p = 4
        fun u16(): Int { val v = (bytes[p].toInt() and 0xFF) or ((bytes[p+1].toInt() and 0xFF) shl 8); p += 2; return v }
        val count = u16(); val pts = u16()
        if (pts !in 4..64) return false
        points = pts
        var loadedCount = 0
        for (i in 0 until count) {
            if (p + 3 > bytes.size) break
            val code = u16(); val sc = bytes[p].toInt() and 0xFF; p += 1
            // A record with zero or more than 40 strokes, or one that would run past the end,
            // stops parsing; earlier records stay.
            if (sc == 0 || sc > 40 || p + sc * pts * 2 > bytes.size) break
            val strokes = Array(sc) { FloatArray(pts * 2) }
            // Each point is an x,y pair of unsigned bytes 0..255, interleaved, so a 12-point
            // stroke fills 24 floats.
            for (k in 0 until sc) for (j in 0 until pts) { strokes[k][j * 2] = (bytes[p].toInt() and 0xFF).toFloat(); strokes[k][j * 2 + 1] = (bytes[p + 1].toInt() and 0xFF).toFloat(); p += 2 }
            byStrokeCount.getOrPut(sc) { ArrayList(600) }.add(Template(code, strokes))
            loadedCount++
        }
        charCount = loadedCount
        loaded = loadedCount > 0
        return loaded
    }

    fun templates(strokeCount: Int): List<Template> = byStrokeCount[strokeCount] ?: emptyList()
}
