package com.teltavan.ime.advisor

/**
 * 拼装发给大模型的对话消息。
 */
object AdvisorPrompt {

    /** 系统提示词 */
    private const val SYSTEM = ""

    /** 可选的关系阶段（用户不选也行，供大模型参考） */
    val STAGES = listOf(
        "", "", "", "", "",
    )

    /** 拼出"当前关系阶段"那一行 */
    private fun stageLine(stage: String): String = if (stage.isBlank()) ""
        else "当前关系阶段：" + stage + ""

    /** 拼出角色设定那一行。persona==null 时返回空串 */
    private fun personaLine(persona: AdvisorPersona?): String = if (persona == null) ""
        else "" + persona.label + "" + persona.prompt + ""

    /** 过滤空段后用换行拼起 */
    private fun user(parts: List<String>): List<ChatMsg> =
        listOf(ChatMsg("system", SYSTEM), ChatMsg("user", parts.filter { it.isNotBlank() }.joinToString("\n")))

    /** 上下文模式：消息 + 关系阶段 + 角色 → 回复建议 */
    fun reply(message: String, stage: String, persona: AdvisorPersona?): List<ChatMsg> = user(listOf(
        "",
        "" + message.trim() + "",
        stageLine(stage), personaLine(persona),
        "",
    ))

    /** 主动开场：用户的诉求 → 可直接发出的消息 */
    fun say(topic: String, stage: String, persona: AdvisorPersona?): List<ChatMsg> = user(listOf(
        "我想主动发一条消息，要表达的是：" + topic.trim(),
        stageLine(stage), personaLine(persona), "请给 3 条可以直接发出去的话。",
    ))

    /** 灵感模式：剧本条目 + 关系阶段 */
    fun script(item: AdvisorItem, stage: String): List<ChatMsg> = user(listOf(
        "" + item.section + " - " + item.label + "",
        "" + item.prompt + "",
        stageLine(stage), "",
    ))

    /** 截图模式：聊天截图 → 回复 */
    fun screenshot(stage: String, persona: AdvisorPersona?): List<ChatMsg> = user(listOf(
        "这张图是一段聊天记录截图。先看懂对方最后说了什么，再替我回复。",
        stageLine(stage), personaLine(persona),
        "请给 3 条可以直接回复的话，只输出编号正文。",
    ))
}
