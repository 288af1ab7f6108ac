package com.teltavan.ime.core

/**
 * The stateful composing engine: input-mode (pinyin/T9), raw digit buffer,
 * candidate list, and partial (multi-char) commit. Pure — it never touches the
 * keyboard UI or commits text itself; callers apply the resulting candidates and
 * any commit string. Also owns learn-on-commit via [user].
 */
class InputSession(private val decoder: Decoder, private val user: UserWords? = null) {

    enum class Kind { PINYIN, T9, NONE }

    var kind: Kind = Kind.PINYIN; private set
    private val buf = StringBuilder()

    var candidates: List<Candidate> = emptyList(); private set
    /** Unconsumed pinyin tail (for the pre-edit/readout tail). */
    var pending: String = ""; private set
    var exact: Boolean = true; private set

    fun setKind(k: Kind) {
        if (kind == k) return
        // Switching kind discards the buffer, and refresh then empties candidates.
        kind = k; buf.setLength(0); refresh()
    }

    /** Append raw input (a key's letter, or a digit for T9). */
    fun type(text: String) {
        if (text.isEmpty()) return
        buf.append(text); refresh()
    }

    fun backspace(): Boolean {
        // Returning false on an empty buffer lets the caller handle backspace itself.
        if (buf.isEmpty()) return false
        buf.deleteCharAt(buf.length - 1); refresh(); return true
    }

    fun clear() {
        // This resets the same state refresh sets for an empty buffer, without decoding.
        buf.setLength(0); candidates = emptyList(); pending = ""; exact = true
    }

    fun buffer(): String = buf.toString()
    fun isEmpty(): Boolean = buf.length == 0

    /** Recompute candidates from the current buffer. */
    fun refresh() {
        if (buf.isEmpty()) {
            candidates = emptyList(); pending = ""; exact = true; return
        }
        val res = when (kind) {
            Kind.T9 -> decoder.decodeT9(buf.toString())
            Kind.PINYIN -> decoder.decodePinyin(buf.toString())
            // NONE keeps the buffer but offers no candidates, so rawCommit still returns the typed
            // text.
            Kind.NONE -> DecodeResult(emptyList(), true)
        }
        candidates = res.items; pending = res.pending; exact = res.exact
    }

    /**
     * Commit candidate [index]: consume its pinyin span from the buffer (handling
     * partial-syllable commits) and learn the word. Returns the chosen candidate,
     * how much was consumed and the remaining buffer, or null if out of range. The
     * caller commits [Candidate.text] to the editor. If the buffer empties, it's fully done.
     */
    fun pick(index: Int): PickResult? {
        val c = candidates.getOrNull(index) ?: return null
        // consume counts decoded input, which leaves out the ' split marks still in the buffer.
        var remove = 0
        var counted = 0
        while (remove < buf.length && counted < c.consume) { if (buf[remove] != '\'') counted++; remove++ }
        if (remove > 0) buf.delete(0, remove)
        learn(c)
        // This must run after the delete so new candidates reflect only the remaining buffer.
        refresh()
        return PickResult(c, remove, buf.toString())
    }

    fun pickFirst(): PickResult? = pick(0)

    /** Commit the raw buffer as typed (no decoding) — e.g. space/enter fallback. */
    fun rawCommit(): String? {
        if (buf.isEmpty()) return null
        val s = buf.toString(); clear(); return s
    }

    private fun learn(c: Candidate) {
        val u = user ?: return
        // An empty pinyin is passed as null.
        u.boost(c.text, c.pinyin.ifEmpty { null })
    }
}
