/*
 * Turns full-pinyin letters or T9 digits into a ranked candidate list. Both entry points split the
 * input into syllables through the dictionary. They gather user words, dictionary words and, for
 * one-syllable splits, single characters into a pool scored by log frequency plus bonuses. rank
 * then merges duplicate texts, adds memory and whole-input bonuses, and sorts. On failure, full
 * pinyin keeps a longest syllable prefix and returns the rest as pending, while T9 falls back to
 * syllables whose key sequence begins with the digits.
 */
package com.teltavan.ime.core

import kotlin.math.log10

/**
 * 解码：拼音 / 九宫格数字 -> 排序候选。
 * 排序综合：词库基础频率 + 当前串最长命中(主导) + 拼音-词耦合度(长词/精准匹配加成)
 *          + 用户记忆加成 + 简拼/字兜底的降权。
 */
class Decoder(
    private val dict: ChineseDict,
    private val user: UserWords? = null
) {

    /**
     * 全拼解码。先从 rawBuffer 中只保留字母并转为小写。
     * 能整体切分时取前 3 种切分打分（首个切分不降权）；
     * 否则按最长前缀解析，剩余部分作为 pending 返回。
     * 2~4 个字母时另附简拼候选。
     */
    fun decodePinyin(rawBuffer: String, limit: Int = 60): DecodeResult {
        // Non-letters are dropped, so separators such as apostrophes do not change the result.
        val buffer = rawBuffer.filter { it in 'a'..'z' || it in 'A'..'Z' }.lowercase()
        if (buffer.isEmpty()) return DecodeResult(emptyList(), false)

        val pool = ArrayList<Candidate>(limit * 2)
        val fullAnalyses = dict.syllables.segmentAll(buffer)
        var pending = ""

        // Only the first three whole-string splits are scored, and alternates lose 4 points on
        // their dictionary words only, because addForSegments applies penalty just there.
        if (fullAnalyses.isNotEmpty()) {
            // best exact segmentation dominates all ranking
            addForSegments(pool, fullAnalyses[0], buffer.length, exact = true, penalty = 0.0)
            // other exact segmentations (alternate whole parses) — light preference
            for (i in 1 until minOf(fullAnalyses.size, 3)) {
                addForSegments(pool, fullAnalyses[i], buffer.length, exact = true, penalty = 4.0)
            }
        } else {
            val prefixes = dict.syllables.longestPrefixes(buffer)
            if (prefixes.isNotEmpty()) {
                val (seg, p) = prefixes[0]
                pending = p
                // When a tail remains, consume covers only the parsed prefix. For example, 5
                // letters with a 2-letter tail give consume 3, so these candidates miss rank's
                // complete bonus.
                addForSegments(pool, seg, buffer.length - p.length, exact = false, penalty = 0.0)
            } else {
                // With no syllable prefix at all, the whole buffer is pending, and only
                // abbreviation candidates can still fill the pool.
                pending = buffer
            }
        }

        // 缩写兜底：2~4 个字母时附加首字母命中（降权）
        if (buffer.length in 2..4) {
            // Abbreviation candidates consume the whole buffer, so rank's 6-point complete bonus
            // cancels their 6-point deduction. Exact words keep the coupling and syllable bonuses
            // on top of that.
            for (e in dict.abbr(buffer)) {
                pool.add(Candidate(e.text, e.pinyin, CandKind.ABBR, buffer.length,
                    baseScore(e.weight) - 6.0, e.weight))
            }
        }

        return DecodeResult(rank(pool, buffer.length, limit), fullAnalyses.isNotEmpty(), pending)
    }

    private fun addForSegments(out: MutableList<Candidate>, seg: List<String>,
                               consume: Int, exact: Boolean, penalty: Double = 0.0) {
        val joined = seg.joinToString(" ")
        // Coupling rewards only candidates from a complete split.
        val coupling = if (exact) 8.0 else 0.0

        // 用户词：高加成，按列表顺序递减
        user?.wordsForKey(joined)?.let { us ->
            us.forEachIndexed { i, w ->
                out.add(Candidate(w, joined, CandKind.USER, consume,
                    baseScore(80000) + 40.0 - i * 2.0 + coupling, 80000))
            }
        }

        // 词组：随音节数增多加成
        for (w in dict.words(joined)) {
            out.add(Candidate(w.text, joined, CandKind.WORD, consume,
                baseScore(w.weight) + coupling + seg.size * 4.0 - penalty, w.weight))
        }
        if (seg.size == 1) {
            val s = seg[0]
            user?.wordsForKey(s)?.let { us ->
                us.forEachIndexed { i, w ->
                    out.add(Candidate(w, s, CandKind.USER, consume,
                        baseScore(80000) + 40.0 - i * 2.0 + coupling, 80000))
                }
            }
            // Characters get coupling but no syllable-count bonus, so a word outranks a character
            // of equal weight.
            for (c in dict.chars(s)) {
                out.add(Candidate(c.text, c.pinyin, CandKind.CHAR, consume,
                    baseScore(c.weight) + coupling, c.weight))
            }
        }
    }

    /** 九宫格解码：枚举数字串的音节切分，无法切分时按以整串开头的音节回退。 */
    fun decodeT9(digitsRaw: String, limit: Int = 60): DecodeResult {
        // Keys 0 and 1 carry no letters and are discarded.
        val digits = digitsRaw.filter { it in '2'..'9' }
        if (digits.isEmpty()) return DecodeResult(emptyList(), false)

        val segmentations = ArrayList<List<String>>(64)
        val current = ArrayList<String>()
        // Enumeration stops after 1000 splits, which bounds the work on long digit strings.
        enumerateT9(digits, 0, current, segmentations, cap = 1000)

        if (segmentations.isEmpty()) {
            // 无法切分 -> 用数字串以整串开头的音节回退，每个音节取前 4 个字
            val out = ArrayList<Candidate>()
            // Here the digits act as a key prefix of a longer syllable; for example, 94 is a
            // prefix of the keys for zhong. Each syllable contributes at most 4 characters, each
            // one 0.5 lower than the one before.
            for (s in dict.orderedSyllables().filter { T9.digits(it).startsWith(digits) }) {
                var i = 0
                for (c in dict.chars(s)) {
                    if (i >= 4) break
                    out.add(Candidate(c.text, s, CandKind.CHAR, digits.length,
                        baseScore(c.weight) - i * 0.5, c.weight))
                    i++
                }
            }
            return DecodeResult(rank(out, digits.length, limit), false, digits)
        }

        // 九宫格需把多种切分的词/字混合排序
        val pool = ArrayList<Candidate>(limit * 3)
        // 优先较少音节数（更自然）的切分
        segmentations.sortBy { it.size }
        for (seg in segmentations) {
            val joined = seg.joinToString(" ")
            user?.wordsForKey(joined)?.let { us ->
                us.forEachIndexed { i, w ->
                    pool.add(Candidate(w, joined, CandKind.USER, digits.length,
                        baseScore(80000) + 40.0 - i * 2.0, 80000))
                }
            }
            for (w in dict.words(joined)) {
                // Every T9 candidate consumes all the digits, so all of them get the complete
                // bonus, and there is no coupling bonus here.
                pool.add(Candidate(w.text, joined, CandKind.WORD, digits.length,
                    baseScore(w.weight) + seg.size * 4.0, w.weight))
            }
            if (seg.size == 1) {
                val s = seg[0]
                user?.wordsForKey(s)?.let { us ->
                    us.forEachIndexed { i, w ->
                        pool.add(Candidate(w, s, CandKind.USER, digits.length,
                            baseScore(80000) + 40.0 - i * 2.0, 80000))
                    }
                }
                for (c in dict.chars(s)) {
                    pool.add(Candidate(c.text, c.pinyin, CandKind.CHAR, digits.length,
                        baseScore(c.weight), c.weight))
                }
            }
        }
        return DecodeResult(rank(pool, digits.length, limit), true)
    }

    private fun enumerateT9(digits: String, pos: Int, acc: MutableList<String>,
                            out: MutableList<List<String>>, cap: Int) {
        if (out.size >= cap) return
        if (pos == digits.length) { out.add(ArrayList(acc)); return }
        // A path is cut once it holds maxSylsPerWord syllables without reaching the end.
        if (acc.size == dict.maxSylsPerWord) return
        val maxK = minOf(6, digits.length - pos)
        for (k in 1..maxK) {
            val piece = digits.substring(pos, pos + k)
            val syls = dict.syllablesOfT9(piece)
            if (syls.isEmpty()) continue
            for (s in syls) {
                acc.add(s)
                enumerateT9(digits, pos + k, acc, out, cap)
                // Backtracking reuses acc, which is why a copy of it is stored when a split
                // completes.
                acc.removeAt(acc.size - 1)
                if (out.size >= cap) return
            }
        }
    }

    /**
     * Weight 0 scores 0, 9 scores 12, and 99 scores 24, so each tenfold rise in frequency adds 12
     * points.
     */
    private fun baseScore(weight: Int): Double = log10(1.0 + weight) * 12.0

    /**
     * 去重 + 综合打分 + 排序。
     * fullLen = 整串长度；consume 达到 fullLen 的候选（整串匹配）额外加分，
     * 用户记忆命中的候选按命中次数加分。
     */
    private fun rank(all: List<Candidate>, fullLen: Int, limit: Int): List<Candidate> {
        if (all.isEmpty()) return emptyList()
        val best = HashMap<String, Candidate>(all.size * 2)
        for (c in all) {
            val memHits = user?.score(c.text) ?: 0
            // One memory hit adds 9.5 points, and hits are capped at 12, so the bonus tops out at
            // 48.
            val memBonus = if (memHits > 0) 6.0 + 3.5 * minOf(memHits, 12) else 0.0
            val completeBonus = if (c.consume >= fullLen) 6.0 else 0.0
            val total = c.score + memBonus + completeBonus
            val prev = best[c.text]
            // Only a strictly higher total replaces an entry. The kept entry takes the winner's
            // kind and pinyin, but the larger consume of the two.
            if (prev == null || total > prev.score) {
                best[c.text] = Candidate(c.text, c.pinyin, c.kind,
                    if (prev == null) c.consume else maxOf(c.consume, prev.consume),
                    total, c.weight)
            }
        }
        // Candidates are sorted by score from highest to lowest, equal scores put the shorter text
        // first, and the list is then cut to limit.
        return best.values
            .sortedWith(compareByDescending<Candidate> { it.score }
                .thenBy { it.text.length }) // 同分下偏短的
            .take(limit)
    }
}
