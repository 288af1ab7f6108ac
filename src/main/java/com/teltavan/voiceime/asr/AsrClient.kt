package com.teltavan.voiceime.asr

class AsrClient(private val config: () -> AsrConfig) {
    fun transcribe(pcm: ByteArray, sampleRate: Int, hotwords: List<String>): String = TODO()
}
