package com.teltavan.ime.advisor

/**
 * 顾问预置灵感内容库中的一项；库全部走 TSV 资源文件。
 */
data class AdvisorItem(
    val section: String,
    val id: String,
    val emoji: String,
    val label: String,
    val prompt: String,
)
