package com.teltavan.voiceime.ui

import android.content.res.Resources
import android.graphics.Typeface

/** 按键与按钮文字用的中等字重字体 */
val KEY_FONT_MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

/** dp → px（按系统屏幕密度） */
fun dp(v: Float): Float = v * Resources.getSystem().displayMetrics.density

/** dp → 取整的 px */
fun dpi(v: Float): Int = (dp(v) + 0.5f).toInt()
