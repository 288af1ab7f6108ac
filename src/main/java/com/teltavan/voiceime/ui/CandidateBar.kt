package com.teltavan.voiceime.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.teltavan.ime.core.Candidate
import com.teltavan.voiceime.Config

/**
 * 候选条：状态态显示提示文字与动作按钮（军师/手写/设置/收起/⋯）；
 * 候选态显示编码串与可横向滚动的候选，点选上屏，长按发「long:词」。
 */
class CandidateBar(ctx: Context) : LinearLayout(ctx) {

    interface Listener {
        fun onCandidate(candidate: Candidate)
        fun onAction(id: String)
    }

    var palette = Palette.of(ctx)
    private var listener: Listener? = null

    private val status = TextView(ctx).apply {
        textSize = 13f; gravity = Gravity.CENTER_VERTICAL
        setSingleLine(); ellipsize = TextUtils.TruncateAt.END
        setPadding(dpi(10f), 0, dpi(4f), 0)
    }
    private val row = LinearLayout(ctx).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    private val scroll = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
    private val actions = LinearLayout(ctx).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(status, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(scroll, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        applyPalette(palette)
        showStatus("")
    }

    fun setListener(l: Listener) { listener = l }

    fun applyPalette(p: Palette) {
        palette = p
        setBackgroundColor(p.keyboardBg)
        status.setTextColor(p.textHint)
    }

    /** 状态态：提示文字 + 动作按钮。 */
    fun showStatus(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
        scroll.visibility = View.GONE
        actions.removeAllViews()
        action("军师", "advisor")
        if (Config.handwriteEnabled(context)) action("手写", "handwrite")
        action("⚙", "settings")
        action("⌄", "hide")
        action("⋯", "menu")
        actions.visibility = View.VISIBLE
    }

    /** 候选态：编码串 + 候选列表。 */
    fun setCandidates(list: List<Candidate>, buffer: String) {
        status.visibility = View.GONE
        actions.visibility = View.GONE
        scroll.visibility = View.VISIBLE
        row.removeAllViews()
        if (buffer.isNotEmpty()) row.addView(TextView(context).apply {
            text = buffer; textSize = 13f; setTextColor(palette.textHint)
            setPadding(dpi(10f), 0, dpi(6f), 0); gravity = Gravity.CENTER_VERTICAL
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        list.forEachIndexed { i, c ->
            row.addView(TextView(context).apply {
                text = c.text; textSize = 18f; gravity = Gravity.CENTER
                setTextColor(if (i == 0) palette.accent else palette.textMain)
                setPadding(dpi(10f), 0, dpi(10f), 0)
                setOnClickListener { listener?.onCandidate(c) }
                setOnLongClickListener { listener?.onAction("long:" + c.text); true }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        scroll.scrollTo(0, 0)
    }

    private fun action(label: String, id: String) {
        actions.addView(TextView(context).apply {
            text = label; textSize = 15f; typeface = KEY_FONT_MEDIUM
            setTextColor(palette.textMain); gravity = Gravity.CENTER
            setPadding(dpi(9f), 0, dpi(9f), 0)
            setOnClickListener { listener?.onAction(id) }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
}
