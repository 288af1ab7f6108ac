package com.teltavan.voiceime

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.teltavan.ime.advisor.ChatMsg
import com.teltavan.voiceime.cloud.CloudApi
import com.teltavan.voiceime.data.RuleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val root: View get() = a.window.decorView

    private fun find(p: (View) -> Boolean) = ImeHarness.find(root, p)
    private fun shows(s: String) = find { it is TextView && it.text.toString() == s } != null
    private fun fill(key: String, s: String) = root.findViewWithTag<EditText>(key).setText(s)
    private fun click(s: String) = (find { it is TextView && it.text.toString() == s } as TextView).performClick()
    private fun waitShows(s: String) {
        val end = System.currentTimeMillis() + 10000
        while (!shows(s)) {
            check(System.currentTimeMillis() < end) { "no $s" }
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun settingsReachTheIme() {
        val before = ImeHarness()
        assertTrue("打拼音 · 右侧 ⋯ 手写/九宫格 · 设置里可配语音" in before.barTexts())
        fill("endpoint", "http://localhost:9/v1")
        (find { it is Switch && it.text.startsWith("数字规整") } as Switch).performClick()
        (find { it is SeekBar } as SeekBar).progress = 70
        fill("ruleFrom", "张伟"); fill("ruleTo", "章伟"); click("添加")

        val h = ImeHarness()
        assertTrue("打拼音 · 按住 🎤 说话 · 右侧 ⋯ 手写/九宫格" in h.barTexts())
        assertFalse(Config.enableDigit(h.service))
        assertTrue(h.keyboard.measuredHeight > before.keyboard.measuredHeight)
        val store = ImeHarness.field(h.service, "store") as RuleStore
        assertEquals("章伟", store.findRule("zhang wei")?.toText)
        assertEquals(listOf("章伟"), store.hotwords())

        click("张伟 → 章伟")
        assertTrue(shows("张伟 → 章伟（已屏蔽）"))
        assertNull(RuleStore(h.service).findRule("zhang wei"))
        assertEquals(emptyList<String>(), store.hotwords())
    }

    @Test fun cloudAccount() = StubServer("CloudStub").use { s ->
        fill("cloudBase", s.url)
        fill("email", "me@test.cn"); fill("password", "secret1")
        click("注册"); waitShows("注册成功")
        click("退出")
        assertTrue(shows("未登录"))

        fill("password", "wrong1"); click("登录"); waitShows("邮箱或密码错误")
        assertTrue(shows("未登录"))
        fill("password", "secret1"); click("登录"); waitShows("登录成功")
        val token = Config.cloudToken(a)
        assertTrue(shows("me@test.cn · 免费版 · 剩 10/10 次"))

        // 用掉一次额度后刷新：摘要更新，token 保留
        Thread { CloudApi.chat(s.url, token, listOf(ChatMsg("user", "你好"))) }.apply { start(); join() }
        click("刷新"); waitShows("me@test.cn · 免费版 · 剩 9/10 次")
        assertEquals(token, Config.cloudToken(a))

        click("退出")
        assertTrue(shows("未登录"))
        assertEquals("", Config.cloudToken(a))
    }
}
