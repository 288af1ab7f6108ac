/*
 * Keeps correction rules in a plain list for the life of the instance, numbering them 1, 2, 3… as
 * they are added; findRule returns the first non-blocked rule for a reading, so among duplicates
 * the earliest added wins.
 */
package com.teltavan.ime.core

/** In-memory [RuleRepo]; rules are lost when the instance goes away. */
class MemoryRuleRepo : RuleRepo {
    private val rules = mutableListOf<CorrectionRule>()
    private var nextId = 1L

    override fun all(): List<CorrectionRule> = rules

    override fun findRule(fromPinyin: String): CorrectionRule? =
        rules.firstOrNull { it.fromPinyin == fromPinyin && !it.blocked }

    override fun add(rule: CorrectionRule): CorrectionRule {
        rule.id = nextId++
        rule.updatedAt = System.currentTimeMillis()
        rules += rule
        return rule
    }

    override fun update(rule: CorrectionRule) { rule.updatedAt = System.currentTimeMillis() }

    override fun bumpHit(rule: CorrectionRule) {
        // Each hit also raises weight by 0.02, capped at 1.0; for example, 0.99 becomes 1.0.
        rule.hits++
        rule.weight = (rule.weight + 0.02).coerceAtMost(1.0)
    }
}
