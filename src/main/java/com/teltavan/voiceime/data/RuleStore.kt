package com.teltavan.voiceime.data

import android.content.Context
import com.teltavan.ime.core.CorrectionRule
import com.teltavan.ime.core.MemoryRuleRepo
import com.teltavan.ime.core.RuleRepo
import com.teltavan.ime.core.UserWordStore
import java.io.File

/**
 * 纠错规则与用户词的本地存储（应用 files 目录下的纯文本）。
 * 规则状态全进程一份：设置页与输入法各建的 RuleStore 看到同一批规则。
 */
class RuleStore(ctx: Context) : RuleRepo, UserWordStore {

    private val dir: File = ctx.filesDir
    private val state: State = state(dir)

    override fun all(): List<CorrectionRule> = state.repo.all()
    override fun findRule(fromPinyin: String): CorrectionRule? = state.repo.findRule(fromPinyin)
    override fun add(rule: CorrectionRule): CorrectionRule = state.repo.add(rule).also { state.dirty = true }
    override fun update(rule: CorrectionRule) { state.repo.update(rule); state.dirty = true }
    override fun bumpHit(rule: CorrectionRule) { state.repo.bumpHit(rule); state.dirty = true }

    /** 用户词：行格式见 [UserWordStore]；没存过返回 null。 */
    override fun load(): List<String>? = File(dir, WORDS).takeIf { it.exists() }?.readLines()

    override fun save(lines: List<String>) = File(dir, WORDS).writeText(lines.joinToString("\n"))

    /** 规则有改动才写盘。 */
    fun flush() {
        synchronized(state) {
            if (!state.dirty) return
            File(dir, RULES).writeText(all().joinToString("\n") {
                listOf(it.fromPinyin, it.fromText, it.toText, it.weight, it.hits, it.pinned, it.blocked, it.updatedAt)
                    .joinToString("\t")
            })
            state.dirty = false
        }
    }

    /** 识别热词：未屏蔽规则的目标词。 */
    fun hotwords(): List<String> = all().filter { !it.blocked }.map { it.toText }.distinct()

    private class State(val dir: File) {
        val repo = MemoryRuleRepo()
        @Volatile var dirty = false
    }

    companion object {
        private const val RULES = "rules.tsv"
        private const val WORDS = "user_words.tsv"
        private var shared: State? = null

        @Synchronized private fun state(dir: File): State = shared?.takeIf { it.dir == dir } ?: State(dir).also { s ->
            File(dir, RULES).takeIf { it.exists() }?.forEachLine { line ->
                val f = line.split('\t')
                // 字段不全或数值坏掉的行跳过
                if (f.size < 8) return@forEachLine
                val rule = CorrectionRule(fromPinyin = f[0], fromText = f[1], toText = f[2],
                    weight = f[3].toDoubleOrNull() ?: return@forEachLine,
                    hits = f[4].toIntOrNull() ?: return@forEachLine,
                    pinned = f[5].toBoolean(), blocked = f[6].toBoolean())
                s.repo.add(rule).updatedAt = f[7].toLongOrNull() ?: 0L
            }
            shared = s
        }
    }
}
