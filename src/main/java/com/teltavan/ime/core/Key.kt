package com.teltavan.ime.core

/**
 * A keyboard key. [label] is what's shown; [payload] is what's committed (or the action target).
 * [hint] is a small secondary symbol shown at the key's top-right corner.
 * [payloadLong] is an optional payload bound to long-press ("" if none).
 */
class Key(
    val label: String,
    val hint: String = "",
    val action: KbAction = KbAction.INPUT,
    val payload: String = "",
    val weight: Float = 1f,
    val payloadLong: String = ""
)
