package com.teltavan.voiceime.advisor

data class AdvisorConfig(
    val endpoint: String,
    val apiKey: String,
    val model: String,
    val cloudMode: Boolean,
    val cloudBase: String,
    val cloudToken: String,
) {
    /** 云端模式要登录（有 token），直连模式要有 key */
    val configured: Boolean get() = if (cloudMode) cloudToken.isNotBlank() else apiKey.isNotBlank()
}
