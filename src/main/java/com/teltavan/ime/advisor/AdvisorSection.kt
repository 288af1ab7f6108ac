package com.teltavan.ime.advisor

/** 一个剧本分类：分组名 + 里面的条目 */
data class AdvisorSection(val name: String, val items: List<AdvisorItem>)
