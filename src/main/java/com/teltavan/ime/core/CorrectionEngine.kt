package com.teltavan.ime.core

/**
 * 纠错：按读音查用户纠错规则，把识别文本里读音命中的片段改写成规则的目标词。
 * 规则的 fromPinyin 与词库同形：逐字拼音以空格连接（"hang shang"）。
 */
class CorrectionEngine(private val repo: RuleRepo) {

    fun apply(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        // 从当前位置起先试最长的片段
        outer@ while (i < text.length) {
            for (len in minOf(MAX_SPAN, text.length - i) downTo 1) {
                val span = text.substring(i, i + len)
                val syls = Pinyin.of(span)
                if (syls.any { it.isEmpty() }) continue
                val rule = repo.findRule(syls.joinToString(" ")) ?: continue
                // 已经是目标词的片段原样保留，不计命中
                if (span != rule.toText) repo.bumpHit(rule)
                out.append(rule.toText)
                i += len
                continue@outer
            }
            out.append(text[i]); i++
        }
        return out.toString()
    }

    companion object { private const val MAX_SPAN = 8 }
}
