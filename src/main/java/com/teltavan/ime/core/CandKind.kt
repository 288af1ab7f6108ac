/*
 * Enumerates the four kinds that a Candidate can carry.
 */
package com.teltavan.ime.core

enum class CandKind { WORD, CHAR, ABBR, USER }
