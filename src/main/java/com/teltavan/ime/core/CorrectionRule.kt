package com.teltavan.ime.core

/** 一条纠错记忆：把对 fromText -> toText 当作强信号。 */
data class CorrectionRule(
    var id: Long = 0L,
    // 送句时的字面拼音上下文
    var fromPinyin: String = "",
    // 键盘原默认候选（例：我）
    var fromText: String = "",
    // 用户真实意图（例：沃）
    var toText: String = "",
    // 形成/提升权重
    var weight: Double = 0.62,
    var hits: Int = 1,
    var pinned: Boolean = false,
    // 是否屏蔽该条不生效
    var blocked: Boolean = false,
    var updatedAt: Long = 0L
)
