/*
 * Persistence contract for user dictionary rows, loaded and saved as whole line lists.
 */
package com.teltavan.ime.core

/** Serialized rows: "word\tcount\tkey". */
interface UserWordStore {
    /**
     * A null result leaves UserWords starting empty.
     */
    fun load(): List<String>?
    fun save(lines: List<String>)
}
