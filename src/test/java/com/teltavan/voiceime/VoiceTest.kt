package com.teltavan.voiceime

import android.Manifest
import android.os.Looper
import android.view.View
import com.teltavan.ime.core.CorrectionRule
import com.teltavan.voiceime.data.RuleStore
import com.teltavan.voiceime.ui.dp
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun grant() = shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Holds 🎤 (or the view [mic]) while the recorder yields [bytes] of PCM, slides by [slideY], releases. */
    private fun speak(h: ImeHarness, bytes: Int = 6400, slideY: Float = 0f, mic: View? = null) {
        val left = AtomicInteger(bytes)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean) =
                minOf(n, left.get()).also { left.addAndGet(-it) }
        })
        val feed = { var n = 0; while (left.get() > 0 && n++ < 400) Thread.sleep(5) }
        if (mic == null) h.press("🎤", 400, slideY, feed) else h.hold(mic, 5f, 5f, 400, slideY, feed)
    }

    /** Speaks to an AsrHttpStub answering [transcript] and waits for [done]. */
    private fun say(h: ImeHarness, transcript: String, mic: View? = null, done: () -> Boolean) =
        StubServer("AsrHttpStub", transcript).use {
            Config.save(ctx, "endpoint", it.url + "/v1/")
            speak(h, mic = mic); h.waitFor(done = done)
        }

    /** Waits, without running it, until a worker has posted to the main thread. */
    private fun posted(): Boolean {
        repeat(1000) { if (!shadowOf(Looper.getMainLooper()).isIdle) return true; Thread.sleep(10) }
        return false
    }

    private fun bar(h: ImeHarness, s: String) = h.barTexts().any { s in it }

    @Test fun holdMicCommitsNormalisedTranscript() {
        val h = ImeHarness()
        // digits said one by one make one number; 万一 is a word, not a number
        say(h, "二零二四年万一涨到三百五十块") { h.text == "2024年万一涨到350块" }
        Config.save(ctx, "dialectNorm", true); Config.save(ctx, "dialect", "yue")
        say(h, "佢哋唔知") { h.text.endsWith("他们不知道") }
        RuleStore(ctx).add(CorrectionRule(fromPinyin = "hang shang", fromText = "航商", toText = "杭商"))
        say(h, "我在航商上班") { h.text.endsWith("上班") }
        assertEquals("2024年万一涨到350块他们不知道我在杭商上班", h.text)
        // the handwriting pad's 🎤 语音 is held the same way
        h.tap("手写")
        say(h, "三百五十块", h.view("🎤 语音")) { h.text.endsWith("350块") }
    }

    @Test fun xunfeiProviderCommitsTranscript() = StubServer("XunfeiStub", "key1", "secret1", "三百五十块").use {
        listOf("provider" to "xunfei", "endpoint" to "${it.url}/v2/iat", "appId" to "app1",
            "apiKey" to "key1", "apiSecret" to "secret1").forEach { (k, v) -> Config.save(ctx, k, v) }
        val h = ImeHarness()
        speak(h); h.waitFor { h.text.isNotEmpty() }
        assertEquals("350块", h.text)
    }

    @Test fun cancelTooShortUnconfiguredAndServerError() {
        val h = ImeHarness()
        h.press("🎤")
        assertEquals(SettingsActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        StubServer("AsrHttpStub", "你好", "sk-right").use {
            Config.save(ctx, "endpoint", it.url + "/v1"); Config.save(ctx, "apiKey", "sk-wrong")
            speak(h, slideY = -dp(100f))
            assertTrue(bar(h, "已取消"))
            speak(h, bytes = 1000)
            assertTrue(bar(h, "说得太短"))
            speak(h); h.waitFor { bar(h, "Incorrect API key") }
            h.tap("手写")
            speak(h, slideY = -dp(100f), mic = h.view("🎤 语音"))
            assertTrue(bar(h, "已取消"))
        }
        assertEquals("", h.text)
    }

    @Test fun voiceCommandsActInsteadOfCommitting() {
        val h = ImeHarness()
        h.type("n", "i", "h", "a", "o", "空格")
        assertEquals("你好", h.text)
        say(h, "删除这句") { h.text.isEmpty() }
        // 重新说 leaves no trace but its answer posted to the main thread; run it, then check the bar
        say(h, "重新说") { posted() }
        h.idle(); assertTrue(bar(h, "识别中"))
        say(h, "换行") { h.text.isNotEmpty() }
        assertEquals("\n", h.text)
    }
}
