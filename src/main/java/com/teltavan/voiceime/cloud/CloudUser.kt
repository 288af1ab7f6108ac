/*
 * Holds account state from the server; a blank token means logged out, and summary turns it into
 * one display line.
 */
package com.teltavan.voiceime.cloud

/** 云账号状态。 */
data class CloudUser(
    val token: String = "",          // 空白 = 未登录
    val email: String = "",
    val plan: String = "free",
    val planName: String = "免费版",
    val planExpire: String = "",
    val quotaLeft: Int = 0,
    val dailyLimit: Int = 0
) {
    /**
     * A token of only whitespace also counts as logged out.
     */
    val loggedIn: Boolean get() = token.isNotBlank()
    /** 菜单/面板展示用的一行摘要。 */
    val summary: String
        get() = if (!loggedIn) "未登录"
        else "$email · $planName · 今日剩 $quotaLeft/$dailyLimit 次"
}
