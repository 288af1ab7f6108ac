package com.teltavan.ime.core

/**
 * A candidate produced by the engine.
 * @param consume number of input syllables covered
 */
class Candidate(
    val text: String,
    val pinyin: String,
    val kind: CandKind,
    val consume: Int,
    val score: Double,
    val weight: Int = 0
) {
    /**
     * Only the text is printed, so logs and joined lists omit pinyin and score.
     */
    override fun toString() = text
}
