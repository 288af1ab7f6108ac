/*
 * Rewrites Chinese numerals in text as Arabic digits. normalize first turns 百分之X into X%, then
 * gathers each run of numeral characters (with at most one 点 inside) and parses it through
 * parseChineseNumber and parseInt. A run is replaced only if it parses and is either two or more
 * characters long or followed by a measure word. In non-aggressive mode a single numeral also must
 * not begin a listed fixed word.
 */
package com.teltavan.ime.core

import kotlin.math.floor

object DigitNormalizer {

    private val DIGITS = mapOf(
        '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3,
        '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
    )
    private val UNITS = mapOf('十' to 10, '百' to 100, '千' to 1000, '万' to 10000, '亿' to 100000000)

    /**
     * Only whether the following text starts with some entry matters, not which entry matches.
     */
    private val MEASURES = listOf(
        "千克","公斤","厘米","毫米","千米","公里","分钟","小时","毫升","千瓦",
        "手","点","元","块","毛","角","吨","桶","克","斤","米","里","秒","天","周",
        "个","只","张","份","笔","次","倍","口","头","家","台","辆","套","件","条","根",
        "片","支","股","岁","层","楼","期","号","位","名","亩","升","度","瓦","伏","安","%",
    )

    /** 含数字的词对，按字面保留（不转数字） */
    private val FALSE_FRIENDS = mapOf(
        '一' to listOf("起","样","直","定","般","些","旦","共","切","向","致","并"),
        '二' to listOf("话","心","者"),
        '三' to listOf("心","思"),
        '十' to listOf("分","足"),
    )

    /**
     * 点 is not a numeral here; normalize admits it into a run separately.
     */
    private fun isNum(c: Char) = DIGITS.containsKey(c) || UNITS.containsKey(c)

    /** 解析纯中文数字串，非法返回 null */
    fun parseChineseNumber(s: String): Double? {
        if (s.isEmpty()) return null
        // 处理 X点Y：X 整数部分，Y 逐位数字
        val dotIdx = s.indexOf('点')
        // With text on both sides, "三点一四" gives 3 and "14", which parse as 3.14; any non-digit
        // after 点, such as 十, yields null.
        if (dotIdx > 0 && dotIdx < s.length - 1) {
            val intPart = parseInt(s.substring(0, dotIdx)) ?: return null
            val sb = StringBuilder()
            for (ch in s.substring(dotIdx + 1)) {
                sb.append(DIGITS[ch] ?: return null)
            }
            return "$intPart.$sb".toDoubleOrNull()
        }
        // A trailing 点 is dropped, so "三点" gives 3.0; a leading 点 falls through to parseInt, which
        // rejects it.
        if (dotIdx == s.length - 1) return parseInt(s.substring(0, dotIdx))?.toDouble()
        return parseInt(s)?.toDouble()
    }

    private fun parseInt(s: String): Long? {
        if (s.isEmpty()) return null
        var total = 0L
        var section = 0L
        var cur = 0L
        var any = false
        for (c in s) {
            val d = DIGITS[c]
            // Consecutive digits concatenate positionally, so "一二三" gives 123.
            if (d != null) { cur = cur * 10 + d; any = true; continue }
            val u = UNITS[c] ?: return null
            any = true
            when {
                // 万 and 亿 close the running section: 三万二千 adds 30000 to total and leaves section
                // at 2000, giving 32000. A bare 十 counts as 1×10. A 万 or 亿 with no number before
                // it is no number, so 万一 and 万元 stay words.
                u >= 10000 -> {
                    if (total + section + cur == 0L) return null
                    total += (section + cur) * u; section = 0; cur = 0
                }
                else -> { section += (if (cur == 0L) 1L else cur) * u; cur = 0 }
            }
        }
        if (!any) return null
        var r = total + section + cur
        // 百及以上单位后省略的尾数字按低一位计，如“三百五”=350。
        // 仅在 ≥2 字、不含零、末字为非零数字且前一字为百及以上单位时修正。
        if (s.length >= 2 && '零' !in s && '〇' !in s) {
            val lastDigit = DIGITS[s.last()]
            val tensUnit = UNITS[s[s.length - 2]] ?: 0
            if (lastDigit != null && lastDigit > 0 && tensUnit >= 100) {
                // Worked example: 三百五 first sums to 305, then 305 - 5 + 5×10 = 350.
                r = r - lastDigit + lastDigit.toLong() * (tensUnit / 10)
            }
        }
        return r
    }

    private fun fmt(v: Double): String {
        // Whole finite values print without a fraction: 3.0 becomes "3", while 3.5 stays "3.5".
        return if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
    }

    fun normalize(text: String, aggressive: Boolean = false): String {
        if (text.isEmpty()) return text
        var s = text
        // 百分之X
        val posRe = Regex("百分之([零〇一二两三四五六七八九十百千万点]+)")
        s = posRe.replace(s) { m ->
            val v = parseChineseNumber(m.groupValues[1]) ?: return@replace m.value
            fmt(v) + "%"
        }
        val chars = s.toList()
        val out = StringBuilder()
        var i = 0
        while (i < chars.size) {
            if (!isNum(chars[i])) { out.append(chars[i]); i++; continue }
            var j = i
            var sawDot = false
            while (j < chars.size) {
                val ch = chars[j]
                if (isNum(ch)) { j++; continue }
                // Only one 点 joins a run, and only when a numeral follows it; j skips both
                // characters.
                if (ch == '点' && !sawDot && j + 1 < chars.size && isNum(chars[j + 1])) {
                    sawDot = true; j += 2; continue
                }
                break
            }
            val numStr = chars.subList(i, j).joinToString("")
            val value = parseChineseNumber(numStr)
            val after = chars.subList(j, chars.size).joinToString("")
            val measure = MEASURES.firstOrNull { after.startsWith(it) }
            // Counted in characters, so "二十" is multi-digit and is replaced even without a measure
            // word.
            val multiDigit = (j - i) >= 2
            var shouldReplace = value != null && (measure != null || multiDigit)
            // Aggressive mode skips both checks below, but a lone numeral still needs a measure
            // word because multiDigit is false.
            if (!aggressive && (j - i) == 1) {
                FALSE_FRIENDS[chars[i]]?.let { fs ->
                    if (fs.any { after.startsWith(it) }) shouldReplace = false
                }
                // 单字且后面不是量词时保持中文数字。
                if (measure == null) shouldReplace = false
            }
            // Runs that fail to parse or are rejected are copied verbatim, and i then jumps past
            // the whole run.
            if (shouldReplace && value != null) out.append(fmt(value)) else out.append(numStr)
            i = j
        }
        return out.toString()
    }
}
