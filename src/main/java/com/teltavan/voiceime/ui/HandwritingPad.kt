package com.teltavan.voiceime.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** 手写板：记录笔画（每笔一个 x,y 平铺数组），停笔片刻后把全部笔画交给识别。 */
class HandwritingPad(ctx: Context) : View(ctx) {

    interface Listener {
        fun onStrokes(strokes: List<FloatArray>)
        fun onPadEmpty()
    }

    private var listener: Listener? = null
    private val strokes = ArrayList<FloatArray>()
    private var current: ArrayList<Float>? = null
    private val palette = Palette.of(ctx)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = palette.textMain; strokeWidth = dp(4f)
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val recognize = Runnable { listener?.onStrokes(strokes.toList()) }

    init { setBackgroundColor(palette.keyBg) }

    fun setListener(l: Listener) { listener = l }

    fun clear() {
        strokes.clear(); current = null
        invalidate()
        report()
    }

    fun undo() {
        if (strokes.isNotEmpty()) strokes.removeAt(strokes.size - 1)
        invalidate()
        report()
    }

    private fun report() {
        removeCallbacks(recognize)
        if (strokes.isEmpty()) listener?.onPadEmpty() else listener?.onStrokes(strokes.toList())
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                removeCallbacks(recognize)
                current = arrayListOf(e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> current?.let { it += e.x; it += e.y }
            MotionEvent.ACTION_UP -> current?.let {
                it += e.x; it += e.y
                strokes += it.toFloatArray()
                current = null
                postDelayed(recognize, PAUSE_MS)
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (s in strokes) drawStroke(canvas, s.asList())
        current?.let { drawStroke(canvas, it) }
    }

    private fun drawStroke(canvas: Canvas, pts: List<Float>) {
        var i = 2
        while (i + 1 < pts.size) {
            canvas.drawLine(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], ink)
            i += 2
        }
    }

    companion object { private const val PAUSE_MS = 600L }
}
