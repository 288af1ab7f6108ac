package com.teltavan.ime.advisor

/**
 * 兼容 Chat Completions 请求的地址规整器。
 *
 * 已经以 /chat/completions 结尾的地址原样用，否则补上 /chat/completions；
 * 没填地址时用 [DEFAULT]。
 */
object ChatUrl {
    /** OpenAI 官方地址 —— 留空即用它 */
    const val DEFAULT = "https://api.openai.com/v1"
    fun of(raw: String): String {
        // 去掉两端空白，没填就用官方地址
        val base = raw.trim().ifBlank { DEFAULT }.trimEnd(*charArrayOf())
        // 已经是完整端点：原样用；否则补端点段
        return if (!base.endsWith("/chat/completions")) base + "/chat/completions"
        else base
    }
}
