package com.teltavan.voiceime.data

import android.content.Context
import android.content.ContextWrapper
import com.teltavan.ime.core.CorrectionEngine
import com.teltavan.ime.core.CorrectionRule
import com.teltavan.voiceime.ImeHarness
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuleStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun hangShang() = CorrectionRule(fromPinyin = "hang shang", fromText = "航商", toText = "杭商")

    /** 另一个 files 目录：像新进程那样从文件读起。 */
    private fun fresh(vararg files: Pair<String, String>): RuleStore {
        val dir = Files.createTempDirectory("rs").toFile()
        for ((n, t) in files) File(dir, n).writeText(t)
        return RuleStore(object : ContextWrapper(ctx) { override fun getFilesDir() = dir })
    }

    @Test fun correctionRewritesAndCounts() {
        val store = RuleStore(ctx)
        val rule = store.add(hangShang())
        val engine = CorrectionEngine(store)
        assertEquals("我在杭商上班", engine.apply("我在航商上班"))
        assertEquals(2, rule.hits)
        assertEquals("我在杭商上班", engine.apply("我在杭商上班"))
        assertEquals(2, rule.hits)
        rule.blocked = true; store.update(rule)
        assertEquals("我在航商上班", engine.apply("我在航商上班"))
    }

    @Test fun activeRuleLiftsKeyboardCandidate() {
        val h = ImeHarness()
        RuleStore(h.service).add(CorrectionRule(fromPinyin = "hang", fromText = "航", toText = "杭"))
        h.type("h", "a", "n", "g")
        val bar = h.barTexts()
        assertTrue(bar.indexOf("杭") in 0 until bar.indexOf("航"))
    }

    @Test fun picksAndPinsSurviveRestart() {
        val h = ImeHarness()
        h.type("h", "a", "n", "g")
        h.view("杭")!!.performLongClick(); h.idle()
        h.type("⌫", "⌫", "⌫", "⌫", "s", "h", "a", "n", "g")
        h.tap("商")
        assertEquals("商", h.text)
        h.idle(1000)

        val h2 = ImeHarness()
        h2.type("h", "a", "n", "g", "空格", "s", "h", "a", "n", "g", "空格")
        assertEquals("杭商", h2.text)
    }

    @Test fun filesLoadFlushAndShare() {
        // 没存过 / 坏行跳过
        val empty = fresh()
        assertNull(empty.load())
        assertTrue(empty.all().isEmpty())
        val bad = fresh("rules.tsv" to "坏行\nhang\t航\t杭\tx\t1\tfalse\tfalse\t0\n" +
            "hang shang\t航商\t杭商\t0.7\t3\tfalse\ttrue\t5")
        assertEquals(listOf("杭商"), bad.all().map { it.toText })
        assertNull(bad.findRule("hang shang"))

        // 第二个 RuleStore 加的规则第一个看得到，且它 flush 时一并写下
        val first = RuleStore(ctx)
        RuleStore(ctx).add(hangShang())
        assertEquals("杭商", first.findRule("hang shang")?.toText)
        assertEquals(listOf("杭商"), first.hotwords())
        first.flush()
        val file = File(ctx.filesDir, "rules.tsv")
        assertEquals("航商", fresh("rules.tsv" to file.readText()).findRule("hang shang")?.fromText)

        // 没改动不写盘
        file.delete()
        first.flush()
        assertFalse(file.exists())
        first.update(first.all()[0])
        first.flush()
        assertTrue(file.exists())
    }
}
