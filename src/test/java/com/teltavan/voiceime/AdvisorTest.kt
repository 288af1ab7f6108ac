package com.teltavan.voiceime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.teltavan.ime.advisor.ChatMsg
import com.teltavan.voiceime.advisor.AdvisorClient
import com.teltavan.voiceime.advisor.AdvisorConfig
import com.teltavan.voiceime.advisor.ShotPickActivity
import com.teltavan.voiceime.cloud.CloudApi
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdvisorTest {
    private val app = RuntimeEnvironment.getApplication()

    /** 等面板列出回复（以 "1." 开头的条目） */
    private fun reply(h: ImeHarness): TextView {
        var v: TextView? = null
        h.waitFor { v = ImeHarness.find(h.root) { it is TextView && it.text.startsWith("1.") && it.isShown } as TextView?; v != null }
        return v!!
    }

    /** 面板发起选图后，把 ShotPickActivity 的结果交回（data 为空 = 没选） */
    private fun pick(result: Int, data: Intent?): Activity {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ShotPickActivity::class.java.name, started.component?.className)
        val a = Robolectric.buildActivity(ShotPickActivity::class.java, started).setup().get()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, result, data)
        assertTrue(a.isFinishing)
        return a
    }

    @Test fun advisorPanelThroughService() = StubServer("ChatStub", "k1").use { chat ->
        StubServer("CloudStub", "5").use { cloud ->
            Config.save(app, "advCloud", false); Config.save(app, "advModel", "m")
            Config.save(app, "advEndpoint", chat.url + "/v1")
            (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("", "今晚吃什么"))
            val h = ImeHarness()
            h.tap("⋯")
            h.tap("💘  恋爱军师", shadowOf(app).latestPopupWindow.contentView)
            h.tap("去设置")   // 没 key：只能去设置
            assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            Config.save(app, "advKey", "k1")
            h.tap("✕ 收起"); h.tap("军师")

            h.tap("生成回复")
            reply(h).let { assertTrue(it.text.contains("今晚吃什么")); it.performClick(); assertEquals(it.text.toString(), h.text) }
            h.tap("开场"); h.tap("生成开场")
            assertTrue(reply(h).text.contains("我想主动发一条消息，要表达的是：今晚吃什么"))
            h.tap("剧本"); h.tap("☕ 约对方见面")
            assertTrue(reply(h).text.contains("想约对方周末一起喝咖啡"))

            h.tap("截图"); h.tap("选截图")
            pick(Activity.RESULT_CANCELED, null)
            assertNull(h.view("军师思考中…"))   // 没选图就不发
            h.tap("选截图")
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = Uri.parse("content://shots/1")
            shadowOf(app.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
            pick(Activity.RESULT_OK, Intent().setData(uri))
            assertTrue(reply(h).text.let { it.contains("聊天记录截图") && it.contains("附图 1 张") })

            Config.save(app, "advKey", "bad")
            h.tap("回复"); h.tap("生成回复")
            h.waitFor { h.view("军师请求失败（401）：invalid api key") != null }

            val u = CloudApi.register(cloud.url, "a@b.cn", "secret1")
            Config.saveCloudUser(app, u); Config.save(app, "cloudBase", cloud.url); Config.save(app, "advCloud", true)
            h.tap("生成回复")
            assertTrue(reply(h).text.contains("今晚吃什么"))
            assertEquals(u.quotaLeft - 1, CloudApi.me(cloud.url, u.token).quotaLeft)

            h.tap("✕ 收起")
            assertTrue(h.keyboard.isShown)
        }
    }

    @Test fun clientConfiguredAndBadAnswers() {
        assertFalse(AdvisorConfig("", "k", "m", true, "", "").configured)
        assertTrue(AdvisorConfig("", "", "m", true, "", "t").configured)
        val answers = ArrayDeque(listOf(200 to """{"choices":[{"message":{"content":" \n"}}]}""", 502 to "Bad Gateway"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (code, body) = answers.removeFirst()
                ex.sendResponseHeaders(code, 0); ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val c = AdvisorClient { AdvisorConfig("http://127.0.0.1:${server.address.port}", "k", "m", false, "", "") }
        for (msg in listOf("模型没返回内容", "军师请求失败（502）"))
            assertEquals(msg, assertThrows(IllegalStateException::class.java) { c.complete(listOf(ChatMsg("user", "嗨")), null) }.message)
        server.stop(0)
    }
}
