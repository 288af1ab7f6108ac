/*
 * Builds the key rows for each keyboard mode as lists of Key, where each inner list is one row
 * from top to bottom and each Key carries a label, an optional hint, an action, a payload and a
 * width weight. layout picks the builder for a KbMode, and every call builds fresh lists. Weights
 * only matter relative to the other keys in the same row: KeyboardGeometry.layout divides each
 * weight by the row total to share out the width. Mode-switch keys name their target in the
 * payload ("NUMBER", "SYMBOL", "LETTERS"), and comma and full-stop keys commit their payload text
 * directly.
 */
package com.teltavan.ime.core

/** Builds the key layout for each keyboard mode (QWERTY-Pinyin / T9 / EN / 123 / symbols). */
object KeyMaps {

    /**
     * The label is uppercased when asked, and the key emits what it shows.
     */
    private fun letters(s: String, uppercase: Boolean = false): List<Key> = s.map { c ->
        val t = if (uppercase) c.uppercaseChar().toString() else c.toString()
        // The same string serves as label and payload, so letters("ab", true) yields keys "A"/"A"
        // and "B"/"B"; no action is passed, so these keys get Key's default.
        Key(label = t, payload = t)
    }

    /** QWERTY layout for pinyin input. */
    fun qwertyPinyin(): List<List<Key>> = listOf(
        letters("qwertyuiop"),
        letters("asdfghjkl") + Key("⌫", action = KbAction.BACKSPACE, weight = 1.4f),
        listOf(
            Key("'", hint = "分词", action = KbAction.SPLIT, payload = "'", weight = 1.2f)
        ) + letters("zxcvbnm") + Key("⇧", action = KbAction.SHIFT, weight = 1.2f),
        listOf(
            Key("中/英", action = KbAction.SWITCH_LANG, weight = 1.3f),
            Key("123", action = KbAction.SWITCH_MODE, payload = "NUMBER", weight = 1.3f),
            Key("，", action = KbAction.COMMIT, payload = "，", weight = 1f),
            Key("空格", action = KbAction.SPACE, weight = 4.2f),
            Key("。", action = KbAction.COMMIT, payload = "。", weight = 1f),
            Key("🎤", hint = "语音", action = KbAction.VOICE, weight = 1.3f),
        )
    )

    /** T9 (九宫格) layout: digit keys 2-9 carry their letter groups. */
    fun t9(): List<List<Key>> = listOf(
        listOf(
            Key("，", hint = "1", action = KbAction.COMMIT, payload = "，"),
            Key("abc", hint = "2", payload = "2"), Key("def", hint = "3", payload = "3"),
            Key("⌫", action = KbAction.BACKSPACE),
        ),
        listOf(
            Key("ghi", hint = "4", payload = "4"), Key("jkl", hint = "5", payload = "5"), Key("mno", hint = "6", payload = "6"),
            Key("换行", action = KbAction.ENTER),
        ),
        listOf(
            Key("pqrs", hint = "7", payload = "7"), Key("tuv", hint = "8", payload = "8"), Key("wxyz", hint = "9", payload = "9"),
            Key("🎤", hint = "语音", action = KbAction.VOICE),
        ),
        listOf(
            Key("中/英", action = KbAction.SWITCH_LANG),
            Key("0", hint = "空格", action = KbAction.SPACE),
            Key("。", action = KbAction.COMMIT, payload = "。"),
            Key("123", action = KbAction.SWITCH_MODE, payload = "NUMBER"),
        )
    )

    /**
     * Same rows as the pinyin QWERTY layout, but shift uppercases every letter key and turns the
     * shift key's label from ⇧ to ⇪; punctuation is unaffected. Enter takes the place of the split
     * key, and the bottom row drops voice. Row weights total 10 for the top row, 10.4 for the
     * second and 9.8 for the third, so keys in different rows are not exactly the same width.
     */
    fun english(shift: Boolean): List<List<Key>> = listOf(
        letters("qwertyuiop", shift),
        letters("asdfghjkl", shift) + Key("⌫", action = KbAction.BACKSPACE, weight = 1.4f),
        listOf(Key(if (shift) "⇪" else "⇧", action = KbAction.SHIFT, weight = 1.4f)) +
                letters("zxcvbnm", shift) + Key("↵", action = KbAction.ENTER, weight = 1.4f),
        listOf(
            Key("123", action = KbAction.SWITCH_MODE, payload = "NUMBER", weight = 1.4f),
            Key(",", action = KbAction.COMMIT, payload = ",", weight = 1f),
            Key("space", action = KbAction.SPACE, weight = 4.4f),
            Key(".", action = KbAction.COMMIT, payload = ".", weight = 1f),
            Key("中/英", action = KbAction.SWITCH_LANG, weight = 1.4f),
        )
    )

    /**
     * The digit row is built with letters(), so its keys set no explicit action, unlike the
     * punctuation keys below, which all use COMMIT; "#+=" switches to SYMBOL and "ABC" to LETTERS.
     */
    fun numbers(): List<List<Key>> = listOf(
        letters("1234567890"),
        listOf("-", "/", ":", ";", "(", ")", "¥", "&", "@", "\"").map { Key(it, action = KbAction.COMMIT, payload = it) },
        listOf(
            Key("#+=", action = KbAction.SWITCH_MODE, payload = "SYMBOL", weight = 1.6f),
            Key(".", action = KbAction.COMMIT, payload = "."),
            Key(",", action = KbAction.COMMIT, payload = ","),
            Key("?", action = KbAction.COMMIT, payload = "?"),
            Key("!", action = KbAction.COMMIT, payload = "!"),
            Key("'", action = KbAction.COMMIT, payload = "'"),
            Key("⌫", action = KbAction.BACKSPACE, weight = 1.6f),
        ),
        listOf(
            Key("ABC", action = KbAction.SWITCH_MODE, payload = "LETTERS", weight = 2f),
            Key("空格", action = KbAction.SPACE, weight = 3.6f),
            Key("↵", action = KbAction.ENTER, weight = 1.6f),
        )
    )

    /**
     * Full-width and Chinese punctuation, ten committing keys per row; the third row appends a
     * backspace of weight 1.4, giving that row a total weight of 11.4.
     */
    fun symbols(): List<List<Key>> = listOf(
        listOf("，", "。", "？", "！", "、", "；", "：", "“", "”", "（").map { Key(it, action = KbAction.COMMIT, payload = it) },
        listOf("）", "《", "》", "【", "】", "\uFFE5", "…", "—", "·", "~").map { Key(it, action = KbAction.COMMIT, payload = it) },
        listOf("｜", "％", "＋", "＝", "＃", "＊", "／", "＼", "「", "」").map { Key(it, action = KbAction.COMMIT, payload = it) } +
                listOf(Key("⌫", action = KbAction.BACKSPACE, weight = 1.4f)),
        listOf(
            Key("ABC", action = KbAction.SWITCH_MODE, payload = "LETTERS", weight = 2f),
            Key("空格", action = KbAction.SPACE, weight = 3.4f),
            Key("↵", action = KbAction.ENTER, weight = 1.6f),
        )
    )

    /**
     * shift only reaches the ENGLISH branch; every other mode ignores it.
     */
    fun layout(mode: KbMode, shift: Boolean = false): List<List<Key>> = when (mode) {
        KbMode.PINYIN_QWERTY -> qwertyPinyin()
        KbMode.PINYIN_T9 -> t9()
        KbMode.ENGLISH -> english(shift)
        KbMode.NUMBER -> numbers()
        KbMode.SYMBOL -> symbols()
        // Handwriting has no key rows, so geometry built from this result has no boxes and no key
        // can be hit.
        KbMode.HANDWRITE -> emptyList()
    }
}
