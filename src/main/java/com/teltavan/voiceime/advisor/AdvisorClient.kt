package com.teltavan.voiceime.advisor

import com.teltavan.ime.advisor.ChatMsg

class AdvisorClient(private val config: () -> AdvisorConfig) {
    fun complete(messages: List<ChatMsg>, image: ByteArray?): String = TODO()
}
