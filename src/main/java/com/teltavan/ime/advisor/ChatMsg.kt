package com.teltavan.ime.advisor

/** 一条对话消息，role 如 "system" / "user" */
data class ChatMsg(val role: String, val content: String)
