package com.teltavan.voiceime

import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import com.teltavan.ime.core.KbMode
import com.teltavan.ime.core.Key
import com.teltavan.ime.core.KeyboardGeometry
import com.teltavan.voiceime.ui.HandwritingPad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TypingTest {

    private fun menu(h: ImeHarness, entry: String) {
        h.tap("⋯")
        val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        h.tap(entry, pop.contentView)
    }

    @Test fun fullKeyboardPinyin() {
        val h = ImeHarness()
        h.type("n", "i", "h", "a", "o", "空格")
        assertEquals("你好", h.text)
        h.type("w", "o"); h.tap("我")
        h.type("n", "i", "，")
        assertEquals("你好我你，", h.text)
        // backspace edits the buffer, then clears the last composing letter, then the field
        h.type("h", "a", "⌫")
        assertEquals("你好我你，h", h.text)
        h.type("⌫")
        assertEquals("你好我你，", h.text)
        h.type("⌫")
        assertEquals("你好我你", h.text)
        // the split key: the pick removes the ' along with the letters
        h.type("x", "i", "'", "a", "n"); h.tap("西安")
        assertEquals("你好我你西安", h.text)
        // a partial pick keeps the rest composing
        h.type("n", "i", "h"); h.tap("你")
        assertEquals("你好我你西安你h", h.text)
    }

    @Test fun t9FromMenuIsSavedAndWorksAfterRestart() {
        val h = ImeHarness()
        menu(h, "🔢  切换九宫格")
        h.type("mno", "ghi", "ghi", "abc", "mno"); h.tap("你好")
        assertEquals("你好", h.text)
        assertEquals(KbMode.PINYIN_T9, Config.keyboardMode(h.activity))
        // a new IME starts on T9 and its first field decodes digits at once
        val again = ImeHarness()
        again.type("mno", "ghi"); again.tap("你")
        assertEquals("你", again.text)
        // a key that is no syllable alone offers the syllables it starts
        again.type("jkl"); again.tap("就")
        assertEquals("你就", again.text)
        // a word of several syllables is found among the many splits of its digits
        again.type("pqrs", "ghi", "abc", "mno", "ghi", "abc", "abc", "mno"); again.tap("上班")
        assertEquals("你就上班", again.text)
        // enter commits the raw digits
        again.type("ghi", "abc", "换行")
        assertEquals("你就上班42", again.text)
    }

    @Test fun englishNumbersSymbolsAndEnter() {
        val h = ImeHarness(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        h.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        h.type("⇧")                      // ⇧ in Chinese goes to upper-case English
        assertNotNull(h.keyAt("⇪"))
        h.type("Q", "⇪", "q", "space", "123", "1", "#+=", "《", "ABC", "中/英", "a", "中/英")
        assertEquals("Qq 1《a", h.text)
        h.type("↵")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        val num = ImeHarness(inputType = InputType.TYPE_CLASS_NUMBER)
        num.type("7", "↵")
        assertEquals("7", num.text)
        val plain = ImeHarness(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        plain.type("123", "↵")
        assertEquals("\n", plain.text)
    }

    @Test fun handwriting() {
        val h = ImeHarness()
        h.tap("手写")
        val pad = ImeHarness.find(h.root) { it is HandwritingPad }!!
        assertTrue(pad.isShown && pad.height > 0)
        fun stroke() {
            h.touch(pad, android.view.MotionEvent.ACTION_DOWN, 40f, 200f)
            h.touch(pad, android.view.MotionEvent.ACTION_MOVE, 300f, 204f)
            h.touch(pad, android.view.MotionEvent.ACTION_UP, 600f, 205f)
            h.idle(700)
        }
        stroke()
        h.waitFor { h.view("一") != null }
        h.tap("一")
        assertEquals("一", h.text)
        stroke(); h.waitFor { h.view("一") != null }
        h.tap("撤销")
        assertTrue(h.view("手写：写一个字，停笔出候选") != null)
        h.tap("空格")
        assertEquals("一 ", h.text)
        h.tap("键盘")
        assertEquals(View.VISIBLE, h.keyboard.visibility)
        assertFalse(pad.isShown)
    }

    @Test fun menuEntries() {
        val h = ImeHarness()
        menu(h, "✍  手写输入")
        assertFalse(h.keyboard.isShown)
        menu(h, "⌨  英文键盘")
        assertNotNull(h.keyAt("space"))
        menu(h, "💘  恋爱军师")
        assertFalse(h.keyboard.isShown)
        menu(h, "⚙  设置")
        val started: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
    }

    @Test fun keyRules() {
        // a touch in the gap between two keys lands on the nearer one; past the slack on none
        val g = KeyboardGeometry(6f, 4f, 50f)
        val boxes = g.layout(listOf(listOf(Key("a"), Key("b"))), 110f)
        assertEquals(0 to 0, g.hit(boxes, 54f, 20f))
        assertEquals(0 to 1, g.hit(boxes, 56f, 20f))
        assertNull(g.hit(boxes, 110f, 20f))
        // held ⌫ keeps deleting; held 。 gives ！ instead
        val h = ImeHarness()
        h.type("中/英", "a", "b", "c", "d", "e")
        h.press("⌫", holdMs = 800)
        assertTrue(h.text, h.text.length < 4)
        h.type("中/英"); h.press("。", holdMs = 800)
        assertTrue(h.text, h.text.endsWith("！"))
    }

    @Test fun barStatusAndCandidateModes() {
        Config.save(RuntimeEnvironment.getApplication(), "handwrite", false)
        val h = ImeHarness()
        assertNotNull(h.view("军师"))
        assertNull(h.view("手写"))
        h.type("n")
        assertNull(h.view("军师"))
        assertNotNull(h.view("n"))
        h.type("⌫")
        assertNotNull(h.view("军师"))
    }
}
