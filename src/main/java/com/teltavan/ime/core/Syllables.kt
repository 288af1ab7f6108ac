package com.teltavan.ime.core

/**
 * Full-input (quanpin) engine: segments continuous pinyin into valid syllables
 * via memoized backtracking over the syllable set.
 */
class Syllables(val set: Set<String>) {
    /**
     * Falls back to 6 only when the set is empty, and then no segment can match anyway.
     */
    private val maxLen = set.maxOfOrNull { it.length } ?: 6
    private val sorted = set.sortedByDescending { it.length }
    /**
     * Every syllable must be non-empty, because its first character is read here.
     */
    private val byFirst: Map<Char, List<String>> = set.groupBy { it[0] }

    fun isSyllable(s: String) = s in set

    /** All segmentations, shorter paths first, up to [limit]. */
    fun segmentAll(input: String, limit: Int = 8): List<List<String>> {
        if (input.isEmpty()) return emptyList()
        // Each call gets a fresh memo, since the memo is keyed by start position alone and only
        // holds for this one input.
        return segmentAllRec(input, HashMap(), limit, 0).sortedBy { it.size }
    }

    private fun segmentAllRec(
        s: String,
        memo: HashMap<Int, List<List<String>>>,
        limit: Int,
        start: Int,
    ): List<List<String>> {
        // One empty path means the end was reached. An empty result means no split of the tail
        // exists.
        if (start == s.length) return listOf(emptyList())
        memo[start]?.let { return it }
        val out = ArrayList<List<String>>()
        val max = minOf(maxLen, s.length - start)
        // Longest syllables are tried first, so the limit keeps splits like "xian" ahead of
        // "xi","an".
        for (len in max downTo 1) {
            val seg = s.substring(start, start + len)
            if (seg in set) {
                val rest = segmentAllRec(s, memo, limit, start + len)
                for (e in rest) {
                    out.add(listOf(seg) + e)
                    // Sublists from the memo are already capped, so each level holds at most limit
                    // paths.
                    if (out.size >= limit) break
                }
                if (out.size >= limit) break
            }
        }
        memo[start] = out
        return out
    }

    /**
     * Longest fully-parseable prefix of [input], with up to [limit] segmentations.
     * Returns (segmentations, remainder may be ""), where remainder covers the
     * unparseable tail.
     */
    fun longestPrefixes(input: String, limit: Int = 3): List<Pair<List<String>, String>> {
        var end = input.length
        var segs: List<List<String>> = emptyList()
        // Trims one character at a time until a prefix parses, so "nihaox" yields "nihao" with
        // remainder "x".
        while (end > 0) {
            val s = segmentAll(input.substring(0, end), limit)
            if (s.isNotEmpty()) {
                segs = s
                break
            }
            end--
        }
        val remainder = input.substring(end)
        // Empty input, or input with no leading syllable, gives an empty list.
        if (end == 0) return emptyList()
        return segs.map { it to remainder }
    }

    /** Syllables beginning with [prefix], up to [limit]. */
    fun startsWith(prefix: String, limit: Int = 12): List<String> {
        if (prefix.isEmpty()) return emptyList()
        val firstChar = prefix[0]
        val bucket = byFirst[firstChar] ?: return emptyList()
        // Results follow set iteration order, not length.
        return bucket.filter { it.startsWith(prefix) }.take(limit)
    }

    fun all(): List<String> = sorted
}
