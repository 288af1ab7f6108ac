package com.teltavan.ime.core

/** Store of user correction rules. */
interface RuleRepo {
    /** All stored rules. */
    fun all(): List<CorrectionRule>

    /** The active (non-blocked) rule for a pinyin reading, if any. */
    fun findRule(fromPinyin: String): CorrectionRule?

    /** Persist a new rule. */
    fun add(rule: CorrectionRule): CorrectionRule

    /** Persist an edit to an existing rule. */
    fun update(rule: CorrectionRule)

    /** Reinforce an existing rule after it was used again. */
    fun bumpHit(rule: CorrectionRule)
}
