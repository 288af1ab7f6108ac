/*
 * One candidate with pinyin, weight and syllables; isChar means one UTF-16 unit.
 */
package com.teltavan.ime.core

class Entry(val text: String, val pinyin: String, val weight: Int, val syls: List<String>) {
    val isChar get() = text.length == 1
}
