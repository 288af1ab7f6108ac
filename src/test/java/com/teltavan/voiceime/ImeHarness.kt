package com.teltavan.voiceime

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.teltavan.ime.core.Box
import com.teltavan.ime.core.Key
import com.teltavan.voiceime.ui.KeyboardView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Binds a real VoiceImeService to an EditText the way Android does, and touches its views. */
class ImeHarness(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = EditorInfo.IME_ACTION_NONE) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).apply { this.inputType = inputType; this.imeOptions = imeOptions }
    val controller = Robolectric.buildService(VoiceImeService::class.java).create()
    val service: VoiceImeService = controller.get()
    val root: View

    init {
        root = service.onCreateInputView()
        // the input view sits under the field in the activity's window, as the IME window would
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit); addView(root)
        })
        edit.requestFocus()
        edit.viewRootImpl.windowFocusChanged(true)
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)
        @Suppress("DEPRECATION")
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        waitFor { service.isEngineReady() }
    }

    val text: String get() = edit.text.toString()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds, letting worker threads post back. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10); idle()
        }
    }

    val keyboard: KeyboardView get() = find(root) { it is KeyboardView }!! as KeyboardView

    /** The key labelled [label] and the centre of its box on the keyboard. */
    fun keyAt(label: String): Pair<Key, Box> {
        idle()
        @Suppress("UNCHECKED_CAST")
        val rows = field(keyboard, "rows") as List<List<Key>>
        @Suppress("UNCHECKED_CAST")
        val boxes = field(keyboard, "boxes") as List<List<Box>>
        for (r in rows.indices) for (i in rows[r].indices)
            if (rows[r][i].label == label) return rows[r][i] to boxes[r][i]
        error("no key $label in ${rows.flatten().map { it.label }}")
    }

    /** Touches the key labelled [label]: down, held [holdMs], then up (or slid by [slideY] first). */
    fun press(label: String, holdMs: Long = 0, slideY: Float = 0f, between: () -> Unit = {}) {
        val box = keyAt(label).second
        hold(keyboard, box.centerX, box.centerY, holdMs, slideY, between)
    }

    /** Touches [v] at ([x], [y]): down, held [holdMs], then up (or slid by [slideY] first). */
    fun hold(v: View, x: Float, y: Float, holdMs: Long = 0, slideY: Float = 0f, between: () -> Unit = {}) {
        val t = SystemClock.uptimeMillis()
        touch(v, MotionEvent.ACTION_DOWN, x, y, t)
        between()
        if (holdMs > 0) idle(holdMs)
        if (slideY != 0f) touch(v, MotionEvent.ACTION_MOVE, x, y + slideY, t)
        touch(v, MotionEvent.ACTION_UP, x, y + slideY, t)
        idle()
    }

    fun type(vararg labels: String) = labels.forEach { press(it) }

    fun touch(v: View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
        val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /** The visible TextView showing exactly [text] (a candidate, bar action, menu entry, ...). */
    fun view(text: String, from: View = root): TextView? =
        find(from) { it is TextView && it.text.toString() == text && it.isShown } as TextView?

    fun tap(text: String, from: View = root) {
        (view(text, from) ?: error("nothing shows $text")).performClick(); idle()
    }

    fun barTexts(): List<String> = texts(root)

    fun texts(from: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(from)
        return out
    }

    companion object {
        fun find(v: View, pred: (View) -> Boolean): View? {
            if (pred(v)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), pred)?.let { return it }
            return null
        }

        fun field(o: Any, name: String): Any? =
            o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    }
}
