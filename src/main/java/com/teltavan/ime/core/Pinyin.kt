package com.teltavan.ime.core

/**
 * Chinese→pinyin converter. Loads a bundled table lazily from the classpath resource
 * "/pinyin.tsv" (one "char TAB pinyin" line per character).
 */
object Pinyin {
    /**
     * Null means the table is not loaded yet. Once set, it is never reloaded, even if reading
     * stopped partway.
     */
    private var table: HashMap<Char, String>? = null

    /**
     * The second null check inside the lock stops a caller that waited on it from loading the
     * table again.
     */
    private fun ensure(): HashMap<Char, String> = table ?: synchronized(this) {
        table ?: HashMap<Char, String>(24000).also { map ->
            try {
                // A missing resource yields null, so the map stays empty and every lookup uses the
                // ASCII fallback.
                Pinyin::class.java.getResourceAsStream("/pinyin.tsv")?.use { input ->
                    input.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        for (line in lines) {
                            val t = line.indexOf('\t')
                            // Only lines whose tab sits at index 1, meaning a single-character
                            // key, are kept. A repeated character keeps its last line.
                            if (t == 1) map[line[0]] = line.substring(t + 1).trim()
                        }
                    }
                }
            } catch (e: Throwable) {
                // table keeps whatever was read; lookups fall back below
            }
        }.also { table = it }
    }

    /** Pinyin for a single char. ASCII letters pass through lowercased; anything else unknown → "". */
    fun of(c: Char): String {
        ensure()[c]?.let { return it }
        // For example, 'Q' → "q" and '1' → "".
        return if (c in 'a'..'z' || c in 'A'..'Z') c.lowercaseChar().toString() else ""
    }

    /** Per-char pinyin for a string. */
    fun of(text: String): List<String> = text.map { of(it) }

    /** Flat pinyin ("杭商" → "hangshang"). */
    fun flat(text: String): String = of(text).joinToString("")

    /** Initials string ("杭商" → "hs"). */
    fun initials(text: String): String = of(text).filter { it.isNotEmpty() }.map { it[0] }.joinToString("")

    /** Fuzzy-pinyin fold: z≡zh/c≡ch/s≡sh, iang≡ian/uang≡uan/ing≡in/eng≡en/ang≡an. */
    fun fuzzy(s: String): String {
        // The initial fold turns "shang" into "sang".
        var r = when {
            s.startsWith("zh") -> "z" + s.substring(2)
            s.startsWith("ch") -> "c" + s.substring(2)
            s.startsWith("sh") -> "s" + s.substring(2)
            else -> s
        }
        // The final fold then turns "sang" into "san", so "shang" and "san" compare equal.
        r = when {
            r.endsWith("iang") -> r.dropLast(4) + "ian"
            r.endsWith("uang") -> r.dropLast(4) + "uan"
            r.endsWith("ing") -> r.dropLast(3) + "in"
            r.endsWith("eng") -> r.dropLast(3) + "en"
            r.endsWith("ang") -> r.dropLast(3) + "an"
            else -> r
        }
        return r
    }

    /** Similarity of two pinyin slots: exact → 1.0; same under a fuzzy fold → 0.78; else 0.0. */
    fun similar(a: String, b: String): Double = when {
        a == b -> 1.0
        // For example, "zhan" and "zang" both fold to "zan", giving 0.78.
        fuzzy(a) == fuzzy(b) -> 0.78
        else -> 0.0
    }

    /** True for Han ideographs (incl. ext A). */
    fun isHan(c: Char): Boolean =
        c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF
}
