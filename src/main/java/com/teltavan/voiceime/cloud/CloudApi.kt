/*
 * Posts JSON requests to a relay server under a caller-supplied base URL and unwraps its reply
 * envelope: "ok" decides success and "data" is returned. Login, register and me turn that data
 * into a CloudUser through userOf, while chat sends the list built by messagesJson and returns the
 * reply text. Calls are synchronous and block the calling thread. Failures surface as
 * IllegalStateException carrying the server's message or the HTTP status.
 */
package com.teltavan.voiceime.cloud

import android.util.Base64
import com.teltavan.ime.advisor.ChatMsg
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 云中转 HTTP 客户端。 */
object CloudApi {
    const val DEFAULT_BASE = "https://api.example"

    /**
     * One shared client is reused by every call; the long read timeout leaves room for slow chat
     * replies.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun request(base: String, path: String, body: JSONObject, token: String? = null): JSONObject {
        // Trimming avoids a double slash, so "host/" + "/api/me" becomes "host/api/me".
        val url = base.trimEnd('/') + path
        val builder = Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType))
        // A null or blank token sends no Authorization header, which is how login and register
        // call this.
        if (!token.isNullOrBlank()) builder.addHeader("Authorization", "Bearer $token")
        val resp = client.newCall(builder.build()).execute()
        resp.use {
            val txt = it.body?.string().orEmpty()
            // The HTTP status is not checked on its own; a body that is not JSON, such as an empty
            // one, fails here and reports the status code.
            val j = try { JSONObject(txt) } catch (e: Exception) {
                throw IllegalStateException("服务器返回异常（${it.code}）")
            }
            if (!j.optBoolean("ok", false)) {
                // The status-code text is used only when the reply has no "error" object.
                val msg = j.optJSONObject("error")?.optString("msg") ?: "请求失败（${it.code}）"
                throw IllegalStateException(msg)
            }
            // A missing "data" object becomes an empty one, so userOf falls back to its defaults.
            return j.optJSONObject("data") ?: JSONObject()
        }
    }

    private fun userOf(data: JSONObject): CloudUser {
        // User fields may sit under "user" or directly in data, but the token is always read from
        // the top level, e.g. {"token":"t","user":{"email":"a"}}.
        val u = data.optJSONObject("user") ?: data
        return CloudUser(
            token = data.optString("token", ""),
            email = u.optString("email", ""),
            plan = u.optString("plan", "free"),
            planName = u.optString("plan_name", "免费版"),
            planExpire = u.optString("plan_expire", ""),
            quotaLeft = u.optInt("quota_left", 0),
            dailyLimit = u.optInt("daily_limit", 0)
        )
    }

    fun login(base: String, email: String, password: String): CloudUser =
        userOf(request(base, "/api/login",
            JSONObject().put("email", email.trim()).put("password", password)))

    fun register(base: String, email: String, password: String, nickname: String = ""): CloudUser =
        userOf(request(base, "/api/register",
            JSONObject().put("email", email.trim()).put("password", password)
                .put("nickname", nickname)))

    fun me(base: String, token: String): CloudUser =
        userOf(request(base, "/api/me", JSONObject(), token))

    /**
     * 发起对话。image 非空时走多模态，每条 user 消息都带上该图。
     */
    fun chat(base: String, token: String, messages: List<ChatMsg>, image: ByteArray? = null): String {
        val body = JSONObject().put("messages", messagesJson(messages, image)).put("temperature", 0.9).put("max_tokens", 360)
        val data = request(base, "/api/chat", body, token)
        val text = data.optString("content", "").trim()
        // Content that is empty or only whitespace is treated as a failure.
        if (text.isEmpty()) throw IllegalStateException("模型没返回内容")
        return text
    }

    /** Chat messages as JSON; with an image, each user message becomes a text part plus the image. */
    fun messagesJson(messages: List<ChatMsg>, image: ByteArray?): JSONArray {
        val msgs = JSONArray()
        for (m in messages) {
            // The same image is attached to every user message, not only the last one, and is
            // always labelled as JPEG; other roles keep plain string content.
            if (image != null && m.role == "user") {
                val parts = JSONArray()
                parts.put(JSONObject().put("type", "text").put("text", m.content))
                parts.put(JSONObject().put("type", "image_url").put("image_url",
                    JSONObject().put("url", "data:image/jpeg;base64,"
                        + Base64.encodeToString(image, Base64.NO_WRAP))))
                msgs.put(JSONObject().put("role", m.role).put("content", parts))
            } else {
                msgs.put(JSONObject().put("role", m.role).put("content", m.content))
            }
        }
        return msgs
    }
}
