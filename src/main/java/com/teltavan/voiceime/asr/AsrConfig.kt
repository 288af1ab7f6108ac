package com.teltavan.voiceime.asr

data class AsrConfig(
    val provider: String,
    val endpoint: String,
    val apiKey: String,
    val model: String,
    val appId: String,
    val apiSecret: String,
    val accent: String,
)
