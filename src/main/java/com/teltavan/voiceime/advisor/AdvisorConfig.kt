package com.teltavan.voiceime.advisor

data class AdvisorConfig(
    val endpoint: String,
    val apiKey: String,
    val model: String,
    val cloudMode: Boolean,
    val cloudBase: String,
    val cloudToken: String,
) {
    val configured: Boolean get() = TODO()
}
