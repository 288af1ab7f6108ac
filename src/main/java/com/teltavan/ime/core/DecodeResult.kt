/*
 * Bundles the ranked candidates with whether the input segmented completely and any unparsed tail.
 */
package com.teltavan.ime.core

/** 解码结果：排序后的候选列表 + 是否与音节切分完整匹配 + 未解析的尾巴。 */
class DecodeResult(
    val items: List<Candidate>,
    val exact: Boolean,
    val pending: String = ""
) {
    val isEmpty get() = items.isEmpty()
    val size get() = items.size
}
