package com.teltavan.ime.core

/**
 * User dictionary: per-word pick counts plus words remembered per pinyin key.
 * Saved only on flush().
 */
class UserWords(private val store: UserWordStore? = null) {
    private val counts = HashMap<String, Int>(256)
    // pinyin-key -> learned/boosted words, most recent first
    private val byKey = HashMap<String, MutableList<String>>(256)
    private var dirty = false

    init {
        store?.load()?.forEach { line ->
            val parts = line.split('\t')
            if (parts.size >= 2) {
                val word = parts[0]
                // Rows with a non-numeric count or an empty word are skipped.
                val count = parts[1].toIntOrNull() ?: return@forEach
                if (word.isEmpty()) return@forEach
                counts[word] = count
                val key = if (parts.size >= 3) parts[2] else ""
                if (key.isNotEmpty() && word.isNotEmpty()) {
                    // Load order follows the file, which is sorted by count, so recency is lost on
                    // reload.
                    byKey.getOrPut(key) { ArrayList(4) }.let { if (word !in it) it.add(word) }
                }
            }
        }
    }

    fun score(text: String): Int = counts[text] ?: 0

    fun wordsForKey(key: String): List<String> = byKey[key].orEmpty()

    /** User selected [text] (optionally for pinyin [key]): raise its count and move it to the front of the key's list. */
    fun boost(text: String, key: String? = null) {
        if (text.isEmpty()) return
        counts[text] = (counts[text] ?: 0) + 1
        if (key != null && key.isNotEmpty()) {
            byKey.getOrPut(key) { ArrayList(4) }.also {
                it.remove(text)
                it.add(0, text)
                // Each key keeps at most 24 words, and the oldest are dropped.
                while (it.size > 24) it.removeAt(it.size - 1)
            }
        }
        dirty = true
    }

    /** Learns a word of two or more chars under [pinyin]. */
    fun learnWord(text: String, pinyin: String) {
        // Single characters are never learned.
        if (text.length < 2 || pinyin.isEmpty()) return
        counts[text] = (counts[text] ?: 0) + 1
        byKey.getOrPut(pinyin) { ArrayList(4) }.also {
            it.remove(text)
            it.add(0, text)
        }
        dirty = true
    }

    fun topWords(limit: Int = 200): List<String> =
        counts.entries.sortedByDescending { it.value }.take(limit).map { it.key }

    fun flush() {
        if (!dirty) return
        val lines = ArrayList<String>(counts.size)
        // invert byKey for persistence (one representative key per word)
        val repKey = HashMap<String, String>(byKey.size)
        // Only each list's front word keeps a key. Other words are saved with an empty key and
        // return with their count only.
        for ((k, ws) in byKey) ws.firstOrNull()?.let { repKey[it] = k }
        for ((word, count) in counts.entries.sortedByDescending { it.value }) {
            lines.add("$word\t$count\t${repKey[word].orEmpty()}")
        }
        store?.save(lines)
        // This is cleared after save, so an exception from save leaves the changes still marked
        // unsaved.
        dirty = false
    }
}
