package com.teltavan.voiceime.asr

import android.util.Base64
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 语音识别：http = OpenAI 式 /audio/transcriptions（上传 WAV）；xunfei = 讯飞 IAT WebSocket。
 * 每次调用时读配置；阻塞，放后台线程调；失败抛出带可读中文信息的异常。
 */
class AsrClient(private val config: () -> AsrConfig) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun transcribe(pcm: ByteArray, sampleRate: Int, hotwords: List<String>): String {
        val c = config()
        return if (c.provider == "xunfei") xunfei(c, pcm, sampleRate) else http(c, pcm, sampleRate, hotwords)
    }

    // ---- http ----
    private fun http(c: AsrConfig, pcm: ByteArray, sampleRate: Int, hotwords: List<String>): String {
        val base = c.endpoint.trim().trimEnd('/').ifBlank { OPENAI_BASE }
        val url = if (base.endsWith(PATH)) base else base + PATH
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "audio.wav", wav(pcm, sampleRate).toRequestBody("audio/wav".toMediaType()))
            .addFormDataPart("model", c.model)
        if (hotwords.isNotEmpty()) form.addFormDataPart("prompt", hotwords.joinToString("，"))
        val builder = Request.Builder().url(url).post(form.build())
        if (c.apiKey.isNotBlank()) builder.addHeader("Authorization", "Bearer ${c.apiKey}")
        val resp = try { client.newCall(builder.build()).execute() }
            catch (e: IOException) { throw IOException("连不上识别服务：${e.message}", e) }
        resp.use {
            val txt = it.body?.string().orEmpty()
            val j = try { JSONObject(txt) } catch (e: Exception) { null }
            if (!it.isSuccessful) {
                val msg = j?.optJSONObject("error")?.optString("message")?.takeIf { m -> m.isNotBlank() }
                throw IllegalStateException("识别失败（${it.code}）${msg?.let { m -> "：$m" } ?: ""}")
            }
            return j?.optString("text")?.trim() ?: throw IllegalStateException("识别服务返回异常")
        }
    }

    /** 16-bit 单声道 PCM 加 44 字节 WAV 头。 */
    private fun wav(pcm: ByteArray, rate: Int): ByteArray = ByteBuffer.allocate(44 + pcm.size)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm)
        .array()

    // ---- 讯飞 ----
    private fun xunfei(c: AsrConfig, pcm: ByteArray, rate: Int): String {
        // 设了 endpoint 就替换默认地址（本机替身）；ws/wss 按 http/https 解析
        val url = c.endpoint.trim().ifBlank { XUNFEI_URL }.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http")
            .toHttpUrl()
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(c.apiSecret.toByteArray(), "HmacSHA256")) }
        val sig = b64(mac.doFinal("host: ${url.host}\ndate: $date\nGET ${url.encodedPath} HTTP/1.1".toByteArray()))
        val auth = b64(("api_key=\"${c.apiKey}\", algorithm=\"hmac-sha256\", " +
            "headers=\"host date request-line\", signature=\"$sig\"").toByteArray())
        val signed = url.newBuilder().addQueryParameter("authorization", auth)
            .addQueryParameter("date", date).addQueryParameter("host", url.host).build()

        val text = StringBuilder()
        var error: String? = null
        val done = CountDownLatch(1)
        val ws = client.newWebSocket(Request.Builder().url(signed).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, msg: String) {
                val j = JSONObject(msg)
                val code = j.optInt("code", -1)
                if (code != 0) {
                    error = "讯飞识别失败（$code）：${j.optString("message")}"
                    webSocket.close(1000, null); done.countDown(); return
                }
                val data = j.optJSONObject("data") ?: return
                val words = data.optJSONObject("result")?.optJSONArray("ws")
                for (i in 0 until (words?.length() ?: 0)) {
                    val cw = words!!.getJSONObject(i).optJSONArray("cw") ?: continue
                    for (k in 0 until cw.length()) text.append(cw.getJSONObject(k).optString("w"))
                }
                if (data.optInt("status") == 2) { webSocket.close(1000, null); done.countDown() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (error == null) error =
                    if (response != null) "讯飞连接被拒（${response.code}）" else "连不上讯飞：${t.message}"
                done.countDown()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (done.count > 0) { error = "讯飞连接已断开（$code）"; done.countDown() }
            }
        })
        val first = JSONObject()
            .put("common", JSONObject().put("app_id", c.appId))
            .put("business", JSONObject().put("language", "zh_cn").put("domain", "iat").put("accent", c.accent))
        // 首帧 status 0，中间帧 1，末帧 2；每帧 1280 字节（40ms）
        val chunks = (pcm.indices step CHUNK).map { pcm.copyOfRange(it, minOf(it + CHUNK, pcm.size)) }
        chunks.ifEmpty { listOf(ByteArray(0)) }.forEachIndexed { i, b ->
            val frame = if (i == 0) first else JSONObject()
            ws.send(frame.put("data", audio(if (i == 0) 0 else 1, rate, b)).toString())
        }
        ws.send(JSONObject().put("data", audio(2, rate, ByteArray(0))).toString())
        if (!done.await(30, TimeUnit.SECONDS)) { ws.cancel(); throw IOException("讯飞识别超时") }
        error?.let { throw IllegalStateException(it) }
        return text.toString().trim()
    }

    private fun audio(status: Int, rate: Int, bytes: ByteArray) = JSONObject().put("status", status)
        .put("format", "audio/L16;rate=$rate").put("encoding", "raw").put("audio", b64(bytes))

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    companion object {
        private const val OPENAI_BASE = "https://api.openai.com/v1"
        private const val PATH = "/audio/transcriptions"
        private const val XUNFEI_URL = "wss://iat-api.xfyun.cn/v2/iat"
        private const val CHUNK = 1280
    }
}
