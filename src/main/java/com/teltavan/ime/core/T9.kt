package com.teltavan.ime.core

/** Standard phone-keypad pinyin coding: digit i ↔ letters of GROUPS[i]. */
object T9 {
    /**
     * Keys 0 and 1 carry no letters.
     */
    private val GROUPS = arrayOf("", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz")

    private val letterDigit: HashMap<Char, Char> = HashMap<Char, Char>(26).apply {
        for (d in 2..9) for (ch in GROUPS[d]) put(ch, '0' + d)
    }

    /**
     * Uppercase letters and all non-letters map to '0'.
     */
    fun digitOf(c: Char): Char = letterDigit[c] ?: '0'

    /** Digit string for a letter string (spaces/other chars → '0'). */
    fun digits(syllable: String): String = syllable.fold(StringBuilder(syllable.length)) { sb, c ->
        sb.append(digitOf(c))
    }.toString()

    /**
     * For example, '7' gives "pqrs".
     */
    fun lettersOf(digit: Char): String = if (digit in '2'..'9') GROUPS[digit - '0'] else ""
}
