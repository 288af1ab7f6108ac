/*
 * Holds one persona row: its id, display emoji and label, and prompt.
 */
package com.teltavan.ime.advisor

data class AdvisorPersona(
    val id: String,
    val emoji: String,
    val label: String,
    /** 顾问人设的提示词。 */
    val prompt: String,
)
