package com.teltavan.ime.core

/**
 * Per-dialect rewriting of dialect words into standard Mandarin.
 *
 * Each dialect ships:
 *   • a map of `{方言词: 普通话词}` — always rewritten.
 *   • a protected word list — ordinary words that contain one of the
 *     mapped characters (e.g. 系统 for bare 系) and must NOT be rewritten.
 */
object DialectNormalizer {

    // ── 粤语 (Cantonese) ──────────────────────────────────────────────
    private val YUE: Pair<Map<String, String>, List<String>> = Pair(
        mapOf(
            // Plurals
            "我哋" to "我们",
            "你哋" to "你们",
            "佢哋" to "他们",
            "佢" to "他",
            "唔该晒" to "非常感谢",
            "唔该" to "谢谢",
            // Negation compounds
            "唔系" to "不是",
            "唔好" to "不好",
            "唔要" to "不要",
            "唔知" to "不知道",
            "唔使" to "不用",
            // Bare negation 唔 (≈ "不")
            "唔" to "不",
            // A-not-A questions
            "系唔系" to "是不是",
            "好唔好" to "好不好",
            "得唔得" to "行不行",
            // Common Cantonese words
            "听日" to "明天",
            "琴日" to "昨天",
            "寻日" to "昨天",
            "今日" to "今天",
            "而家" to "现在",
            "依家" to "现在",
            "啱先" to "刚才",
            "边度" to "哪里",
            "边个" to "哪个",
            "点解" to "为什么",
            "点样" to "怎么样",
            "做咩" to "干什么",
            "咩" to "什么",
            "有冇" to "有没有",
            "冇" to "没有",
            "几多" to "多少",
            "几时" to "什么时候",
            "咁样" to "这样",
            "咁" to "这么",
            "呢个" to "这个",
            "嗰个" to "那个",
            "呢度" to "这里",
            "嗰度" to "那里",
            "食饭" to "吃饭",
            "饮水" to "喝水",
            "瞓觉" to "睡觉",
            "睇" to "看",
            "揾" to "找",
            "畀" to "给",
            "返工" to "上班",
            "放工" to "下班",
            "屋企" to "家",
            "埋单" to "结账",
            "的士" to "出租车",
            "巴士" to "公交车",
            "搞掂" to "搞定",
            "多谢" to "谢谢",
            // Bare 系/係 (≈ "是"). Compound forms such as 系唔系 still win
            // because keys are matched longest-first.
            "系" to "是",
            "係" to "是",
        ),
        listOf(
            "系统", "关系", "联系", "体系",
            "系列", "系数", "维系", "派系",
        ),
    )

    // ── 四川话 (Sichuanese) ───────────────────────────────────────────
    private val SICHUAN: Pair<Map<String, String>, List<String>> = Pair(
        mapOf(
            "啥子" to "什么",
            "不晓得" to "不知道",
            "晓得" to "知道",
            "巴适" to "舒服",
            "安逸" to "舒服",
            "要得" to "好的",
            "莫得" to "没有",
            "莫" to "不要",
            "咋个" to "怎么",
            "咋" to "怎么",
            "恁个" to "这么",
            "摆龙门阵" to "聊天",
            "耍" to "玩",
            "啥" to "什么",
        ),
        listOf("巴蜀"),
    )

    // ── 河南话 (Henanese) ─────────────────────────────────────────────
    private val HENAN: Pair<Map<String, String>, List<String>> = Pair(
        mapOf(
            "弄啥嘞" to "干什么",
            "弄啥" to "干什么",
            "中不中" to "行不行",
            "中" to "行",
            "恁" to "你",
            "俺们" to "我们",
            "俺" to "我",
            "木有" to "没有",
            "咋回事" to "怎么回事",
            "咋" to "怎么",
            "啥" to "什么",
        ),
        listOf("中间", "中央", "中国", "中心", "中文", "中午", "中介"),
    )

    // ── 东北话 (Northeastern) ─────────────────────────────────────────
    private val DONGBEI: Pair<Map<String, String>, List<String>> = Pair(
        mapOf(
            "咋整" to "怎么办",
            "干哈" to "干什么",
            "嘎哈" to "干什么",
            "唠嗑" to "聊天",
            "贼拉" to "特别",
            "贼" to "很",
            "稀罕" to "喜欢",
            "忽悠" to "骗",
            "埋汰" to "脏",
            "得瑟" to "炫耀",
            "老铁" to "兄弟",
            "整" to "做",
        ),
        listOf("整齐", "整理", "整个", "完整", "调整", "整数"),
    )

    /**
     * Keys are the dialect ids that normalize accepts; any other id returns the text unchanged.
     */
    private val TABLES: Map<String, Pair<Map<String, String>, List<String>>> = mapOf(
        "yue" to YUE,
        "sichuan" to SICHUAN,
        "henan" to HENAN,
        "dongbei" to DONGBEI,
    )

    /**
     * Apply the dialect's literal replacements to [text]. Whitelisted words
     * are protected from rewriting via temporary placeholders that get
     * restored after the regex pass.
     */
    fun normalize(text: String, dialect: String): String {
        val (map, whitelist) = TABLES[dialect] ?: return text
        // An empty map would compile an empty pattern that matches the empty string at every
        // position, so this returns early instead.
        if (map.isEmpty() || text.isEmpty()) return text

        // Mask whitelisted words with control-character placeholders so
        // they survive any subsequent regex replacement.
        val placeholders = mutableListOf<String>()
        var safe = text
        for (term in whitelist) {
            if (term in safe) {
                val token = "\u0001${placeholders.size}\u0001"
                placeholders.add(term)
                // This masks every occurrence. Whitelist order matters when terms overlap, because
                // a term that is already masked hides its characters from later terms.
                safe = safe.replace(term, token)
            }
        }

        // Apply map substitutions, longest source key first so compound
        // forms ("唔系") match before their component parts ("唔").
        val sortedKeys = map.keys.sortedByDescending { it.length }
        // Regex alternation takes the first alternative that matches at a position, not the
        // longest one. This order is what turns 唔知 into 不知道 rather than 不 followed by 知.
        val pattern = sortedKeys.joinToString("|") { Regex.escape(it) }
        val re = Regex(pattern)
        // This is a single left-to-right pass, and replacement output is never rescanned, so
        // rewrites do not chain. Every match is a map key, so the fallback is never used.
        var result = re.replace(safe) { mr -> map[mr.value] ?: mr.value }

        // Restore whitelist placeholders.
        for ((i, term) in placeholders.withIndex()) {
            result = result.replace("\u0001$i\u0001", term)
        }
        return result
    }
}
