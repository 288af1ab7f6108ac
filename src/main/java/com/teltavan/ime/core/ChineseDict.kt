package com.teltavan.ime.core

import java.io.InputStream

/**
 * Loads the dictionary (TAB-separated “text TAB pinyin TAB weight”, pinyin
 * space-separated, e.g. “zhong guo”, including single characters), and exposes:
 *  - words(pinyin): all words by full-syllable key sequence (multi-syllable words only, weight desc)
 *  - chars(syllable): all characters for one syllable (weight desc)
 *  - abbr(initials): initial-letter abbreviation index
 */
class ChineseDict {
    private val byKey = HashMap<String, MutableList<Entry>>(90000)
    private val byAbbr = HashMap<String, MutableList<Entry>>(40000)
    private val bySyl = HashMap<String, MutableList<Entry>>(512)
    private val sylByT9 = HashMap<String, MutableList<String>>(512)
    private val syllableSet = LinkedHashSet<String>(512)

    lateinit var syllables: Syllables
        private set

    var entryCount = 0
        private set
    fun syllableCount(): Int = syllableSet.size

    /** Longest syllable sequence of any single word. */
    var maxSylsPerWord = 1
        private set

    /** Returns all syllables whose T9 digit key equals [digits]. */
    fun syllablesOfT9(digits: String): List<String> = sylByT9[digits] ?: emptyList()

    /** Returns up to [limit] syllables longer than and starting with [prefix], by character count descending. */
    fun syllablesByPrefix(prefix: String, limit: Int = 16): List<String> =
        syllableSet.asSequence().filter { it.length > prefix.length && it.startsWith(prefix) }
            .take(limit * 4).sortedByDescending { bySyl[it]?.size ?: 0 }.take(limit).toList()

    /** All syllables ordered by dictionary coverage descending. */
    fun orderedSyllables(): List<String> =
        syllableSet.sortedByDescending { bySyl[it]?.size ?: 0 }

    /**
     * Higher weight comes first; on equal weight the shorter text wins, so a two-character word
     * precedes a three-character one.
     */
    private val byWeight = Comparator<Entry> { a, b ->
        if (a.weight != b.weight) b.weight - a.weight
        else a.text.length - b.text.length
    }

    fun load(input: InputStream) {
        input.bufferedReader().useLines { lines ->
            for (line in lines) {
                if (line.isEmpty()) continue
                val t1 = line.indexOf('\t')
                // Rejects lines with no tab or with empty text.
                if (t1 <= 0) continue
                val t2 = line.indexOf('\t', t1 + 1)
                // The search starts past t1, so t2 is either -1 (no second tab) or greater than
                // t1.
                if (t2 <= t1) continue
                val text = line.substring(0, t1)
                val py = line.substring(t1 + 1, t2)
                // Extra tab-separated columns make the weight unparsable, so such lines are
                // skipped.
                val w = line.substring(t2 + 1).toIntOrNull() ?: continue
                add(text, py, w)
            }
        }
        // Built only once all lines are read; reading syllables before load throws because the
        // property is lateinit.
        syllables = Syllables(syllableSet)
    }

    private fun add(text: String, pinyin: String, weight: Int) {
        val syls = pinyin.split(' ')
        if (syls.isEmpty() || syls.size > 6) return  // 超过 6 个音节的项在入库时丢弃

        val e = Entry(text, pinyin, weight, syls)
        entryCount++

        // 收录音节，并建 T9 数字串索引
        for (s in syls) {
            // Only a syllable's first appearance is indexed, so no T9 list holds duplicates.
            if (syllableSet.add(s)) sylByT9.getOrPut(T9.digits(s)) { ArrayList(8) }.add(s)
        }
        if (syls.size == 1) {
            // single characters -> chars index only
            bySyl.getOrPut(syls[0]) { ArrayList(40) }.add(e)
            return
        }

        if (syls.size > maxSylsPerWord) maxSylsPerWord = syls.size

        // multi-syllable words: exact index
        byKey.getOrPut(pinyin) { ArrayList(4) }.add(e)
        // multi-syllable abbreviations (initial-letter index): at most 4 syllables and weight >= 4000 only
        if (syls.size in 2..4 && weight >= 4000) {
            val sb = StringBuilder(syls.size)
            for (s in syls) sb.append(s[0])
            val abbr = sb.toString()
            if (abbr.length >= 2) byAbbr.getOrPut(abbr) { ArrayList(16) }.add(e)
        }
    }

    /**
     * Run after load: until then every list stays in file order and abbreviation lists are
     * uncapped.
     */
    fun sortAll() {
        for (l in byKey.values) l.sortWith(byWeight)
        // Sorted before truncating, so each abbreviation keeps its 12 highest-weight entries.
        for (l in byAbbr.values) { l.sortWith(byWeight); if (l.size > 12) l.subList(12, l.size).clear() }
        for (l in bySyl.values) l.sortWith(byWeight)
        // 每个 T9 数字串下的音节列表按拼音排序
        for (l in sylByT9.values) if (l.size > 1) l.sortBy { it }
    }

    fun words(key: String): List<Entry> = byKey[key] ?: emptyList()
    fun chars(syllable: String): List<Entry> = bySyl[syllable] ?: emptyList()
    fun abbr(key: String): List<Entry> = byAbbr[key] ?: emptyList()
}
