package com.teltavan.ime.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Offline stroke matching:
 * resample each stroke to a fixed number of points (arc-length preserving),
 * normalize the whole ink to a 0..255 box, then score every candidate glyph by
 * comparing corresponding points (forward or reverse direction). Templates whose
 * stroke count is within ±2 of the input are scored; each stroke of difference
 * costs a small penalty.
 */
object HwRecognizer {

    /** Best candidates for [strokes] (each a flat [x0,y0,x1,y1,...] array). */
    fun recognize(model: HwModel, strokes: List<FloatArray>, limit: Int = 9): List<HwResult> {
        if (!model.loaded || strokes.isEmpty()) return emptyList()
        // Strokes with fewer than two points are dropped here, so n counts only usable strokes.
        val norm = normalize(strokes, model.points)
        val n = norm.size
        if (n == 0) return emptyList()

        val results = ArrayList<HwResult>()
        // Exact stroke count is tried first, then ±1, then ±2, so the 400-result cutoff drops the
        // worst-fitting counts first.
        val tolerance = intArrayOf(0, -1, 1, -2, 2)
        for (tol in tolerance) {
            val sc = n + tol
            // A one-stroke input skips the -1 and -2 counts.
            if (sc <= 0) continue
            val templates = model.templates(sc)
            for (t in templates) {
                val raw = score(norm, t)
                // The 0.35 cut applies before the 0.06-per-stroke penalty, so raw 0.50 at ±2 still
                // enters as 0.38.
                if (raw > 0.35) results += HwResult(t.text, raw - abs(tol) * 0.06)
            }
            if (results.size > 400) break
        }
        // Sorting before distinctBy keeps each text's highest score when several templates share
        // it.
        return results.sortedByDescending { it.score }
            .distinctBy { it.text }
            .take(limit)
    }

    /** Scale the ink into a 0..255 box (keeping aspect + centered) and resample
     *  each stroke to [points] by arc length. Returns one flat point array per stroke. */
    private fun normalize(strokes: List<FloatArray>, points: Int): List<FloatArray> {
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var any = false
        for (s in strokes) {
            if (s.size < 4) continue
            any = true
            var x = 0
            // A trailing unpaired value in an odd-length stroke is ignored.
            while (x + 1 < s.size) {
                val px = s[x]; val py = s[x + 1]
                if (px < minX) minX = px; if (px > maxX) maxX = px
                if (py < minY) minY = py; if (py > maxY) maxY = py
                x += 2
            }
        }
        if (!any) return emptyList()
        // The floor of 1 avoids division by zero for a dot or straight line. For example, w=100
        // and h=50 give scale 2.55, offX 0 and offY 63.75.
        val w = max(1f, maxX - minX); val h = max(1f, maxY - minY)
        val box = 255f
        val scale = box / max(w, h)
        val offX = (box - w * scale) / 2f
        val offY = (box - h * scale) / 2f

        val out = ArrayList<FloatArray>(strokes.size)
        for (s in strokes) {
            if (s.size < 4) continue
            // gather scaled points
            val tmp = ArrayList<Float>(s.size)
            var x = 0
            while (x + 1 < s.size) {
                tmp += (s[x] - minX) * scale + offX
                tmp += (s[x + 1] - minY) * scale + offY
                x += 2
            }
            out += resample(tmp, points)
        }
        return out
    }

    /** Resample a polyline (flat) to exactly [n] points evenly spaced along its length. */
    private fun resample(flat: List<Float>, n: Int): FloatArray {
        val pts = flat.size / 2
        val out = FloatArray(n * 2)
        if (pts == 0) return out
        if (pts == 1) {
            for (i in 0 until n) { out[i * 2] = flat[0]; out[i * 2 + 1] = flat[1] }
            return out
        }
        // Cumulative lengths.
        val cum = FloatArray(pts)
        for (i in 1 until pts) {
            val dx = flat[i * 2] - flat[(i - 1) * 2]
            val dy = flat[i * 2 + 1] - flat[(i - 1) * 2 + 1]
            cum[i] = cum[i - 1] + Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
        // When every point coincides, segLen is 0, t stays 0 and all output points equal the first
        // point.
        val total = if (cum[pts - 1] <= 0f) 1f else cum[pts - 1]
        var seg = 0
        for (i in 0 until n) {
            val target = i * total / (n - 1)
            // seg only moves forward because targets increase, and it is capped at pts-2 so seg+1
            // stays in range.
            while (seg < pts - 2 && cum[seg + 1] < target) seg++
            val segLen = cum[seg + 1] - cum[seg]
            val t = if (segLen <= 0f) 0f else (target - cum[seg]) / segLen
            val ax = flat[seg * 2]; val ay = flat[seg * 2 + 1]
            val bx = flat[(seg + 1) * 2]; val by = flat[(seg + 1) * 2 + 1]
            out[i * 2] = ax + (bx - ax) * t
            out[i * 2 + 1] = ay + (by - ay) * t
        }
        return out
    }

    /** Score one template vs normalized input: each input stroke is matched to its most
     *  similar unused template stroke, the similarities are averaged, then a small
     *  penalty is applied when the template has extra strokes. */
    private fun score(input: List<FloatArray>, tpl: HwModel.Template): Double {
        val n = input.size; val m = tpl.strokes.size
        if (n == 0 || m == 0) return 0.0
        // Greedy assignment (input order) to closest unused template stroke.
        val used = BooleanArray(m)
        var total = 0.0
        for (i in 0 until n) {
            // With bestSim starting at 0, an input stroke with no positive match consumes no
            // template stroke and adds 0.
            var best = -1; var bestSim = 0.0
            for (j in 0 until m) {
                if (used[j]) continue
                val sim = strokeSim(input[i], tpl.strokes[j])
                if (sim > bestSim) { bestSim = sim; best = j }
            }
            if (best >= 0) used[best] = true
            total += bestSim
        }
        val avg = total / n
        // Only extra template strokes are penalized. Extra input strokes already cost through 0
        // similarities. For example, avg 0.8 with two extra strokes gives 0.7.
        return if (m > n) avg - (m - n) * 0.05 else avg
    }

    /** Similarity (~[0,1]) between one input stroke and one template stroke. Each is
     *  already resampled to the same point count, so match points positionally in
     *  forward AND reverse order and take the better; a reversed best match is
     *  penalized. Endpoint distance and length similarity are blended in. */
    private fun strokeSim(a: FloatArray, b: FloatArray): Double {
        val k = a.size / 2
        // Strokes resampled to different point counts never match.
        if (k == 0 || b.size / 2 != k) return 0.0
        var fwd = 0.0; var rev = 0.0
        for (t in 0 until k) {
            fwd += Math.hypot((a[t * 2] - b[t * 2]).toDouble(), (a[t * 2 + 1] - b[t * 2 + 1]).toDouble()).toFloat()
            rev += Math.hypot((a[t * 2] - b[(k - 1 - t) * 2]).toDouble(), (a[t * 2 + 1] - b[(k - 1 - t) * 2 + 1]).toDouble()).toFloat()
        }
        fwd /= k; rev /= k
        // Matching better in reverse order means the stroke was drawn the other way.
        val dirFactor = if (fwd <= rev) 1.0 else 0.88
        val best = min(fwd, rev)
        // In the 0..255 box, an average point distance of 120 or more scores 0.
        val sim = max(0.0, 1.0 - best / 120.0)       // avg point distance → positional score
        // Start/end endpoint match: correct direction puts a's start near b's start.
        val dSE = Math.hypot((a[0] - b[0]).toDouble(), (a[1] - b[1]).toDouble()).toFloat() +
                Math.hypot((a[(k - 1) * 2] - b[(k - 1) * 2]).toDouble(), (a[(k - 1) * 2 + 1] - b[(k - 1) * 2 + 1]).toDouble()).toFloat()
        val dirSim = max(0.0, 1.0 - dSE / 260.0)
        // protect tiny strokes from divide-by-zero.
        val la = length(a); val lb = length(b); val lmax = max(la, lb)
        val lmatch = if (lmax < 1f) 1.0 else 1.0 - abs(la - lb) / lmax
        // The weights sum to 1. For example, sim 0.8, dirSim 0.5 and lmatch 1 give 0.746, or 0.656
        // if reversed.
        return (sim * 0.62 + dirSim * 0.26 + lmatch * 0.12) * dirFactor
    }

    /**
     * Polyline length of a flat point array.
     */
    private fun length(a: FloatArray): Float {
        var s = 0.0
        val k = a.size / 2
        for (i in 1 until k) {
            s += Math.hypot((a[i * 2] - a[(i - 1) * 2]).toDouble(), (a[i * 2 + 1] - a[(i - 1) * 2 + 1]).toDouble()).toFloat()
        }
        return s.toFloat()
    }
}
