/*
 * Turns a free-form model reply into a short list of reply candidates. split first rewrites inline
 * numbering into line breaks, then breaks the text into segments and passes each one to clean.
 * clean strips numbering, dashes, bracketed notes and wrapping symbols, and it drops short,
 * boilerplate or colon-ending lines. split keeps the first distinct survivors in their original
 * order.
 */
package com.teltavan.ime.advisor

import java.util.Locale

/**
 * 把模型回复拆成干净的候选项，并剔除客套话，无论模型怎么排版。
 */
object ReplySplitter {

    // 行首编号 / 项目符号
    private val bullet = Regex("")

    // 前导破折号
    private val dash = Regex("")

    // 行尾括号注释
    private val trailingParen = Regex("")

    // 行首括号注释
    private val leadingParen = Regex("")

    // 要从片段的开头和结尾剥离的包裹符号
    private val wrapChars = charArrayOf()

    // 行首/行末的 markdown 装饰
    private val markdown = charArrayOf()

    // 客套话前缀：以其中任何一个开头的整行丢弃
    private val noise = listOf(
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "",
    )

    // 同一行里连写的编号，先换成换行再拆分
    private val inlineNumber = Regex("")

    /**
     * max caps the result: with max = 4 and six usable lines, only the first four are returned.
     */
    fun split(raw: String, max: Int = 4): List<String> {
        val out = ArrayList<String>(max)
        for (rawLine in raw.replace(inlineNumber, "\n").split(*charArrayOf())) {
            // Segments that clean rejects are skipped and never count toward max.
            val line = clean(rawLine) ?: continue
            // 完全相同的候选只留一条
            if (out.any { it == line }) continue
            out.add(line)
            if (out.size >= max) break
        }
        return out
    }

    /** 把一条原始段规范化，或如果它是噪音/太短/引导语则返回 null。 */
    private fun clean(line: String): String? {
        // Trimming whitespace again after removing markdown also clears the spaces that the
        // decoration was hiding.
        var s = line.trim().trim(*markdown).trim()
        if (s.isEmpty()) return null

        // 1. 编号和项目符号
        s = bullet.replace(s, "").trim().trim(*markdown).trim()
        s = dash.replace(s, "").trim()
        // 2. 尾随/前导括号注释
        s = trailingParen.replace(s, "").trim()
        s = leadingParen.replace(s, "").trim()

        //3.前导/尾随包裹符号
        s = s.trim(*wrapChars).trim()

        //4. 太短的不要
        if (s.length < 2) return null

        // 5. 完整客套话行
        val lower = s.lowercase(Locale.ROOT)
        // Both sides are lowercased with Locale.ROOT, so prefix matching ignores case the same way
        // on any device locale.
        if (noise.any { lower.startsWith(it.lowercase(Locale.ROOT)) }) return null

        //6. 以特定符号（如冒号）结尾的行不算候选
        if (s.endsWith("") || s.endsWith(":")) return null

        return s
    }
}
