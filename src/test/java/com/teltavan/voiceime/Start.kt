package com.teltavan.voiceime

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the IME in its host (Robolectric) bound to a text field, touches the keys named
 * in -Dkeys (labels, space-separated) and prints the field's text.
 * `mvn -B -q test -Dtest=Start -Dkeys="n i h a o 空格"` prints 你好.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val h = ImeHarness()
        System.getProperty("keys", "").split(' ').filter { it.isNotEmpty() }.forEach { h.press(it) }
        println(h.text)
    }
}
