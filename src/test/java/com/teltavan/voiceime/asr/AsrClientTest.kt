package com.teltavan.voiceime.asr

import com.sun.net.httpserver.HttpServer
import com.teltavan.voiceime.StubServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrClientTest {
    private class Req(val path: String, val auth: String?, val body: String)

    /** A one-route server answering [status]/[answer] and keeping the last request. */
    private fun serve(status: Int, answer: String, block: (String, () -> Req) -> Unit) {
        var last: Req? = null
        val s = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        s.createContext("/") { x ->
            last = Req(x.requestURI.path, x.requestHeaders.getFirst("Authorization"),
                String(x.requestBody.readBytes(), Charsets.ISO_8859_1))
            val b = answer.toByteArray(); x.sendResponseHeaders(status, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        s.start()
        try { block("http://localhost:${s.address.port}") { last!! } } finally { s.stop(0) }
    }

    private fun cfg(endpoint: String, key: String = "", provider: String = "http", secret: String = "") =
        AsrConfig(provider, endpoint, key, "whisper-1", "app", secret, "mandarin")

    @Test fun httpSendsWavModelPromptAndKeyOnlyWhenSet() = serve(200, """{"text":" 你好 "}""") { url, last ->
        val pcm = ByteArray(500) { it.toByte() }
        assertEquals("你好", AsrClient { cfg("$url/v1/", "sk-1") }.transcribe(pcm, 8000, listOf("杭商", "军师")))
        var r = last()
        assertEquals("/v1/audio/transcriptions", r.path)
        assertEquals("Bearer sk-1", r.auth)
        assertTrue(r.body.contains("whisper-1") && r.body.contains(String("杭商，军师".toByteArray(), Charsets.ISO_8859_1)))
        val i = r.body.indexOf("RIFF")
        val h = ByteBuffer.wrap(r.body.substring(i, i + 44).toByteArray(Charsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("WAVE", r.body.substring(i + 8, i + 12))
        assertEquals(listOf(536, 1, 1, 8000, 16000, 2, 16, 500),
            listOf(h.getInt(4), h.getShort(20), h.getShort(22), h.getInt(24), h.getInt(28), h.getShort(32), h.getShort(34), h.getInt(40)).map { it.toInt() })
        assertEquals(pcm.toList(), r.body.substring(i + 44, i + 544).toByteArray(Charsets.ISO_8859_1).toList())

        AsrClient { cfg("$url/x/audio/transcriptions") }.transcribe(pcm, 16000, emptyList())
        r = last()
        assertEquals("/x/audio/transcriptions", r.path)
        assertNull(r.auth)
        assertTrue(!r.body.contains("name=\"prompt\""))
    }

    @Test fun httpErrorAnswerThrowsServerMessage() = serve(500, """{"error":{"message":"model overloaded"}}""") { url, _ ->
        val e = runCatching { AsrClient { cfg(url) }.transcribe(ByteArray(10), 16000, emptyList()) }.exceptionOrNull()
        assertEquals("识别失败（500）：model overloaded", e?.message)
    }

    @Test fun xunfeiWrongSecretReportsErrorCode() = StubServer("XunfeiStub", "k", "s", "你好").use {
        val e = runCatching { AsrClient { cfg("ws://localhost:${it.port}/v2/iat", "k", "xunfei", "bad") }
            .transcribe(ByteArray(3000), 16000, emptyList()) }.exceptionOrNull()
        assertEquals("讯飞识别失败（10313）：HMAC signature does not match", e?.message)
    }
}
