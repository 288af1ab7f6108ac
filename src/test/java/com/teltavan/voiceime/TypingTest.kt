package com.teltavan.voiceime

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    @Test fun pinyinThenSpaceCommitsFirstCandidate() {
        val h = ImeHarness()
        h.type("n", "i", "h", "a", "o", "空格")
        assertEquals("你好", h.text)
    }
}
