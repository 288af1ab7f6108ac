package com.teltavan.ime.core

/** A candidate the user confirmed: the candidate, how much input it consumed, and the remainder. */
class PickResult(val candidate: Candidate, val consume: Int, val remaining: String) {
    /**
     * This reads candidate.text on every access rather than capturing it at construction.
     */
    val text: String get() = candidate.text
}
