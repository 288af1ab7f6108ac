/*
 * Names the six keyboard modes, two of which are pinyin layouts (QWERTY and T9).
 */
package com.teltavan.ime.core

enum class KbMode { PINYIN_QWERTY, PINYIN_T9, ENGLISH, NUMBER, SYMBOL, HANDWRITE }
