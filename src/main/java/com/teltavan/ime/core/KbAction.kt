package com.teltavan.ime.core

/** What a key does when pressed (default/tap behavior). */
enum class KbAction { INPUT, COMMIT, SHIFT, BACKSPACE, ENTER, SPACE, SWITCH_LANG, SWITCH_MODE, HANDWRITE, VOICE, SETTINGS, HIDE, SPLIT }
