package com.teltavan.voiceime.ui

import android.content.Context
import android.content.res.Configuration

/** 键盘配色：浅色 / 深色（跟随系统夜间模式）。 */
class Palette(val dark: Boolean) {
    val keyboardBg: Int = if (dark) 0xFF1F2329.toInt() else 0xFFD1D5DB.toInt()
    val keyBg: Int = if (dark) 0xFF3A3F47.toInt() else 0xFFFFFFFF.toInt()
    /** 功能键（⌫ ⇧ 123 等）底色 */
    val funcKeyBg: Int = if (dark) 0xFF2B3038.toInt() else 0xFFAEB5BF.toInt()
    /** 按下时的底色 */
    val pressedBg: Int = if (dark) 0xFF5B6270.toInt() else 0xFF8C95A1.toInt()
    val textMain: Int = if (dark) 0xFFF3F4F6.toInt() else 0xFF111827.toInt()
    /** 角标、编码串等次要文字 */
    val textHint: Int = if (dark) 0xFF9CA3AF.toInt() else 0xFF6B7280.toInt()
    /** 首选候选 */
    val accent: Int = if (dark) 0xFF60A5FA.toInt() else 0xFF1D4ED8.toInt()

    companion object {
        fun of(ctx: Context): Palette = Palette(
            (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES)
    }
}
