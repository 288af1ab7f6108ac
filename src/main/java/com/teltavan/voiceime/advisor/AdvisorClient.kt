package com.teltavan.voiceime.advisor

import com.teltavan.ime.advisor.ChatMsg
import com.teltavan.ime.advisor.ChatUrl
import com.teltavan.voiceime.cloud.CloudApi
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 军师对话：云端模式走 CloudApi.chat，否则直连 Chat Completions 接口。阻塞调用，放后台线程。 */
class AdvisorClient(private val config: () -> AdvisorConfig) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    fun complete(messages: List<ChatMsg>, image: ByteArray?): String {
        val c = config()
        if (c.cloudMode) return CloudApi.chat(c.cloudBase, c.cloudToken, messages, image)

        val body = JSONObject().put("model", c.model).put("messages", CloudApi.messagesJson(messages, image))
        val req = Request.Builder().url(ChatUrl.of(c.endpoint))
            .addHeader("Authorization", "Bearer ${c.apiKey}")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use {
            val txt = it.body?.string().orEmpty()
            val j = try { JSONObject(txt) } catch (e: Exception) { null }
            if (!it.isSuccessful || j == null) {
                val msg = j?.optJSONObject("error")?.optString("message").orEmpty()
                throw IllegalStateException("军师请求失败（${it.code}）" + if (msg.isBlank()) "" else "：$msg")
            }
            val msg = j.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            val text = (msg?.opt("content") as? String).orEmpty().trim()
            if (text.isEmpty()) throw IllegalStateException("模型没返回内容")
            return text
        }
    }
}
