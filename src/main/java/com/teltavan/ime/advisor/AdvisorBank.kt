package com.teltavan.ime.advisor

/** 顾问人设 + 灵感内容库（TSV 资源，可大量扩充而无需改代码）。 */
class AdvisorBank(
    val personas: List<AdvisorPersona>,
    val sections: List<AdvisorSection>,  // 保留来源顺序，便于浏览全部
) {
    /**
     * With duplicate ids, associateBy keeps the last entry.
     */
    private val personaById = personas.associateBy { it.id }
    private val itemById = sections.flatMap { it.items }.associateBy { it.id }

    /**
     * A null id returns null without touching the map.
     */
    fun persona(id: String?): AdvisorPersona? = id?.let { personaById[it] }
    fun item(id: String?): AdvisorItem? = id?.let { itemById[it] }
    /**
     * An unknown section name gives an empty list.
     */
    fun items(section: String): List<AdvisorItem> =
        sections.firstOrNull { it.name == section }?.items.orEmpty()
    fun allItems(): List<AdvisorItem> = sections.flatMap { it.items }

    companion object {
        private const val RES = "/advisor.tsv"

        fun parse(text: String): AdvisorBank {
            val personas = mutableListOf<AdvisorPersona>()
            val order = mutableListOf<String>()
            val grouped = HashMap<String, MutableList<AdvisorItem>>()

            for (raw in text.split('\n')) {
                val line = raw.trimEnd('\r')
                if (line.isBlank() || line.startsWith("#")) continue
                // Rows with an unknown tag or too few fields are skipped silently.
                val f = line.split('\t')
                when (f[0]) {
                    "P" -> if (f.size >= 5) personas += AdvisorPersona(f[1], f[2], f[3], f[4])
                    "S" -> if (f.size >= 2 && !grouped.containsKey(f[1])) { order += f[1]; grouped[f[1]] = mutableListOf() }
                    "I" -> if (f.size >= 6) {
                        // An item row for an unseen section opens that section here, so section
                        // order follows first mention.
                        if (!grouped.containsKey(f[1])) { order += f[1]; grouped[f[1]] = mutableListOf() }
                        grouped.getValue(f[1]) += AdvisorItem(f[1], f[2], f[3], f[4], f[5])
                    }
                }
            }
            val sections = order.map { AdvisorSection(it, grouped[it].orEmpty()) }
            return AdvisorBank(personas, sections)
        }

        fun loadDefault(): AdvisorBank {
            val stream = AdvisorBank::class.java.getResourceAsStream(RES)
                ?: error("缺少 $RES")
            val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
            return parse(text)
        }

        /**
         * The bank is parsed once, on the first default() call, and Kotlin's default lazy is
         * synchronized.
         */
        private val cached: AdvisorBank by lazy { loadDefault() }
        fun default(): AdvisorBank = cached
    }
}
