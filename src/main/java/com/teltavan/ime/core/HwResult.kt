/*
 * One handwriting candidate: its text and its score, where higher scores rank first.
 */
package com.teltavan.ime.core

class HwResult(val text: String, val score: Double)
