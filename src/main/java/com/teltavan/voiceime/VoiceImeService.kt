/*
 * Runs an input method that stacks a candidate bar over one area, which shows a keyboard, a
 * handwriting pad, an advisor panel or a voice overlay by toggling visibility. Key events arrive
 * through the KeyboardView listener in onKey. English, number and symbol keys are committed
 * directly, while pinyin keys go into InputSession; updateComposing then mirrors the buffer as
 * composing text, and refreshCandidates refills the bar. A background thread builds the decoder
 * and session once the dictionary loads, so every path must tolerate a null session. mode,
 * letterMode and chineseMode decide what applyMode shows, and applyMode does nothing until
 * onCreateInputView sets uiReady. Holding the voice key records 16 kHz PCM on a worker thread, and
 * releasing it sends the audio to ASR on another thread before the result is posted back to the
 * main handler.
 */
package com.teltavan.voiceime

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.teltavan.ime.advisor.ChatMsg
import com.teltavan.ime.core.CandKind
import com.teltavan.ime.core.Candidate
import com.teltavan.ime.core.CorrectionEngine
import com.teltavan.ime.core.Decoder
import com.teltavan.ime.core.DialectNormalizer
import com.teltavan.ime.core.DigitNormalizer
import com.teltavan.ime.core.HwModel
import com.teltavan.ime.core.HwRecognizer
import com.teltavan.ime.core.InputSession
import com.teltavan.ime.core.KbAction
import com.teltavan.ime.core.KbMode
import com.teltavan.ime.core.Key
import com.teltavan.ime.core.KeyMaps
import com.teltavan.ime.core.PickResult
import com.teltavan.ime.core.UserWords
import com.teltavan.voiceime.advisor.AdvisorClient
import com.teltavan.voiceime.advisor.ShotPickActivity
import com.teltavan.voiceime.asr.AsrClient
import com.teltavan.voiceime.data.RuleStore
import com.teltavan.voiceime.ui.AdvisorPanel
import com.teltavan.voiceime.ui.CandidateBar
import com.teltavan.voiceime.ui.HandwritingPad
import com.teltavan.voiceime.ui.KEY_FONT_MEDIUM
import com.teltavan.voiceime.ui.KeyboardView
import com.teltavan.voiceime.ui.Palette
import com.teltavan.voiceime.ui.dp
import com.teltavan.voiceime.ui.dpi
import java.io.ByteArrayOutputStream

/**
 * 输入法主体：两个区域（候选条 + 键盘区），键盘区在 键盘/手写板/军师面板 间切换。
 *
 * 长按：候选的「long:」动作把该词在用户词里置顶；键盘长按回删 = 连删、句号长按 = 感叹号。
 */
class VoiceImeService : InputMethodService(),
    KeyboardView.Listener, CandidateBar.Listener, HandwritingPad.Listener {

    /**
     * Shared by UserWords and CorrectionEngine; its rules also rerank candidates in
     * refreshCandidates and supply ASR hotwords, and it is flushed on finish, on destroy and by
     * the delayed flushRunnable.
     */
    private lateinit var store: RuleStore
    private lateinit var userWords: UserWords
    private lateinit var correction: CorrectionEngine
    private var asr: AsrClient? = null
    private lateinit var advisor: AdvisorClient

    /**
     * decoder, session and hwModel stay null until the loader thread in ensureEngine posts back;
     * while session is null the bar shows the loading hint and typed keys are committed as they
     * are.
     */
    private var decoder: Decoder? = null
    private var session: InputSession? = null
    private var hwModel: HwModel? = null

    // ---- 视图 ----
    private lateinit var root: LinearLayout
    private lateinit var bar: CandidateBar
    /**
     * FrameLayout that holds kb, padContainer, advisorPanel and voicePanel; only visibility
     * changes decide which of them is seen.
     */
    private lateinit var area: FrameLayout
    private lateinit var kb: KeyboardView
    private lateinit var pad: HandwritingPad
    private lateinit var padBar: LinearLayout
    private lateinit var voicePanel: TextView
    private lateinit var advisorPanel: AdvisorPanel
    private lateinit var padContainer: LinearLayout

    // ---- 状态机 ----
    private var mode = KbMode.PINYIN_QWERTY
    private var letterMode = KbMode.PINYIN_QWERTY   // 切回字母键盘时用的布局
    private var chineseMode = KbMode.PINYIN_QWERTY  // 记住的中文布局（九宫格/全键），中英切换时用
    private var shifted = false
    private var advisorOpen = false
    /**
     * The list last handed to the bar: either the reranked engine candidates or the handwriting
     * results from onStrokes.
     */
    private var candidates: List<Candidate> = emptyList()
    private var lastCommitted = ""   // 「删除上句」用
    private var palette = Palette(false)
    /**
     * Set only at the end of onCreateInputView; applyMode, refreshCandidates and showAdvisor
     * return early while it is false, because the lateinit views do not exist yet.
     */
    private var uiReady = false

    // ---- 语音 ----
    private var recorder: AudioRecord? = null
    /**
     * Volatile because the worker loop reads it on its own thread, while stopVoice clears it on
     * the main thread to end that loop.
     */
    @Volatile private var recording = false
    /**
     * Armed by an upward slide in onTouchMove; when it is set at release, stopVoice throws the
     * recorded audio away.
     */
    private var cancelVoice = false
    /**
     * Collects the PCM bytes written by the worker thread; it is reset when recording starts, on
     * cancel, and after stopVoice copies it out.
     */
    private val pcm = ByteArrayOutputStream()
    private var worker: Thread? = null

    /**
     * Loader, recognizer and ASR threads post their results here, so views and the InputConnection
     * are touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from the moment the screenshot picker is launched until the next onWindowShown; while
     * it is set, onFinishInput leaves the advisor open.
     */
    private var shotPicking = false

    /**
     * Derives the two remembered layouts from the saved mode. For example, a saved ENGLISH gives
     * chineseMode PINYIN_QWERTY and letterMode ENGLISH, while a saved PINYIN_T9 sets both to
     * PINYIN_T9.
     */
    override fun onCreate() {
        super.onCreate()
        palette = Palette.of(this)
        store = RuleStore(this)
        userWords = UserWords(store)
        correction = CorrectionEngine(store)
        asr = AsrClient { Config.asr(this) }
        advisor = AdvisorClient { Config.advisor(this) }
        mode = Config.keyboardMode(this)
        chineseMode = if (mode == KbMode.PINYIN_T9) KbMode.PINYIN_T9 else KbMode.PINYIN_QWERTY
        letterMode = if (mode == KbMode.ENGLISH) KbMode.ENGLISH else chineseMode
    }

    /**
     * Builds the view tree once: a vertical root holding a 44dp candidate bar above the switchable
     * area. uiReady must be set before applyMode, or applyMode returns without laying out the
     * keyboard.
     */
    override fun onCreateInputView(): View {
        palette = Palette.of(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.keyboardBg)
        }

        bar = CandidateBar(this).apply {
            setListener(this@VoiceImeService)
            applyPalette(this.palette)
        }

        area = FrameLayout(this)
        kb = KeyboardView(this).apply { setListener(this@VoiceImeService) }

        pad = HandwritingPad(this).apply { setListener(this@VoiceImeService) }
        padBar = buildPadBar()
        voicePanel = TextView(this).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE); textSize = 16f
            setBackgroundColor(Color.parseColor("#cc1f2937"))
            text = "🎤 正在听…\n松手结束，上滑取消"
        }
        padContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi(180f)))
            addView(padBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi(46f)))
        }
        advisorPanel = AdvisorPanel(this).apply {
            visibility = View.GONE
            setBackend(advisorBackend)
            setListener(advisorListener)
        }

        // Caps the advisor panel at 52% of the screen height in dp. For example, 2400 px at
        // density 3 is 800 dp, which caps the panel at 416 dp; the panel then takes the smaller of
        // its preferred height and that cap.
        val maxH = (resources.displayMetrics.heightPixels /
            resources.displayMetrics.density) * 0.52f
        val panelH = dpi(minOf(advisorPanel.preferredHeightDp(), maxH))
        area.addView(kb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT))
        area.addView(padContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT))
        area.addView(advisorPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelH))
        // Added last and sized MATCH_PARENT so that, when visible, it covers whichever panel lies
        // beneath it.
        area.addView(voicePanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))

        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi(44f)))
        root.addView(area, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        uiReady = true
        ensureEngine()
        applyMode()
        return root
    }

    /**
     * Builds the button row under the handwriting pad, where weights split the width. The weights
     * sum to 5.6, so the voice button at 1.4 gets a quarter of the row.
     */
    private fun buildPadBar(): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(palette.keyboardBg)
            setPadding(dpi(4f), 0, dpi(4f), dpi(4f))
        }
        // Creates a styled button, adds it to the row and returns it, so the caller can attach a
        // touch listener instead of a click action.
        fun btn(label: String, weight: Float, action: () -> Unit): TextView {
            val tv = TextView(this).apply {
                text = label; textSize = 14f; typeface = KEY_FONT_MEDIUM
                setTextColor(palette.textMain); gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(8f); setColor(palette.keyBg)
                }
                setOnClickListener { action() }
            }
            box.addView(tv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
                .apply { setMargins(dpi(3f), dpi(4f), dpi(3f), 0) })
            return tv
        }
        btn("清空", 1f) { pad.clear() }
        btn("撤销", 1f) { pad.undo() }
        btn("键盘", 1.2f) { backToKeyboard() }
        btn("空格", 1f) { commitDirect(" ") }
        // Hold to talk, as the 🎤 key: down starts, a slide up arms the cancel, release ends.
        var downY = 0f
        // The touch listener returns true and so consumes every event, which means the empty click
        // action never runs; the press-and-release flow goes through startVoice, onTouchMove and
        // onTouchUp instead.
        btn("🎤 语音", 1.4f) {}.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downY = e.y; startVoice() }
                MotionEvent.ACTION_MOVE -> onTouchMove(e.y - downY)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchUp()
            }
            true
        }
        return box
    }

    // =========================================================================
    // 引擎与模式
    // =========================================================================
    private fun ensureEngine() {
        // Only the first call, while decoder is still null, starts the loader thread.
        if (decoder != null) return
        // 在后台线程等词库加载，完成后回主线程建引擎。
        Thread {
            // Blocks this thread until the dictionary is available; if it comes back null, decoder
            // and session stay null and the bar keeps showing the loading hint.
            val dict = App.dict ?: App.awaitDict()
            val hw = App.hw
            main.post {
                if (dict != null) {
                    decoder = Decoder(dict, userWords).also {
                        session = InputSession(it, userWords)
                    }
                }
                hwModel = hw
                // The view may not exist yet when loading finishes; in that case onCreateInputView
                // calls applyMode itself.
                if (uiReady) applyMode()
            }
        }.start()
    }

    /** 模式变化时同步引擎与布局。 */
    private fun applyMode() {
        // Maps mode to a session kind; handwriting, English, number and symbol modes all map to
        // NONE. advisorPanel visibility is left to showAdvisor and hideAdvisor.
        if (!uiReady) return
        session?.setKind(when (mode) {
            KbMode.PINYIN_QWERTY -> InputSession.Kind.PINYIN
            KbMode.PINYIN_T9 -> InputSession.Kind.T9
            else -> InputSession.Kind.NONE
        })
        if (mode == KbMode.HANDWRITE) {
            kb.visibility = View.GONE
            padContainer.visibility = View.VISIBLE
            // The pad is 3.2 keys tall; a 50 dp key height gives a 160 dp pad.
            val h = dpi(Config.keyHeight(this) * 3.2f)
            (pad.layoutParams as LinearLayout.LayoutParams).height = h
            pad.requestLayout()
            bar.showStatus("手写：写一个字，停笔出候选")
        } else {
            padContainer.visibility = View.GONE
            kb.visibility = View.VISIBLE
            // T9 keys are 12 dp taller, so a 50 dp setting yields 62 dp keys.
            val keyDp = Config.keyHeight(this) + if (mode == KbMode.PINYIN_T9) 12f else 0f
            kb.setLayout(KeyMaps.layout(mode, shifted), keyDp)
            refreshCandidates()
        }
    }

    /** 从手写切回：恢复字母态。 */
    private fun backToKeyboard() {
        mode = letterMode
        applyMode()
    }

    /** 刷新候选区：有缓冲时展示引擎候选，否则展示状态提示。 */
    private fun refreshCandidates() {
        // onCandidate looks candidates up in sess.candidates by text, so this reordering changes
        // only what the bar shows, not which entry a pick resolves to.
        if (!uiReady) return
        val sess = session
        if (sess == null) {
            bar.showStatus("词库加载中…")
            return
        }
        if (sess.isEmpty()) {
            candidates = emptyList()
            bar.showStatus(defaultHint())
            return
        }
        // 活跃规则（未屏蔽且权重 > 0.6）的目标词加分后按分数重排；无活跃规则时保持引擎原序。
        val hot = HashSet<String>()
        // Example: A has score 30 and B has score 10, but B's text is a hot target, so B ranks at
        // 35 and moves first; the sort is stable, so ties keep the engine's order.
        for (r in store.all()) if (!r.blocked && r.weight > 0.6) hot.add(r.toText)
        candidates = if (hot.isEmpty()) sess.candidates
            else sess.candidates.sortedByDescending { it.score + if (hot.contains(it.text)) 25.0 else 0.0 }
        bar.setCandidates(candidates, sess.buffer())
    }

    private fun defaultHint(): String = if (Config.asrConfigured(this))
        "打拼音 · 按住 🎤 说话 · 右侧 ⋯ 手写/九宫格"
    else
        "打拼音 · 右侧 ⋯ 手写/九宫格 · 设置里可配语音"

    /** buffer 变化后同步 composing 文字。 */
    private fun updateComposing() {
        // Without an InputConnection, only the bar is refreshed. An empty buffer commits an empty
        // string so the old composing text is replaced by nothing.
        val ic = currentInputConnection ?: run { refreshCandidates(); return }
        val buf = session?.buffer().orEmpty()
        if (buf.isEmpty()) ic.commitText("", 1)
        else ic.setComposingText(buf, 1)
        refreshCandidates()
    }

    /** 标点上屏：有候选时先带上首选词。 */
    private fun commitWithPunct(punct: String) {
        // Example: with a buffer whose first candidate is 你好, pressing ， commits 你好， in a single
        // commitText and records it in lastCommitted. If there is no buffer or pick(0) returns
        // null, the punctuation alone goes through commitDirect.
        val sess = session
        if (sess != null && !sess.isEmpty() && sess.candidates.isNotEmpty()) {
            sess.pick(0)?.let {
                val ic = currentInputConnection ?: return
                ic.commitText(it.text + punct, 1)
                lastCommitted = it.text + punct
                refreshCandidates()
                scheduleFlush()
                return
            }
        }
        commitDirect(punct)
    }

    /**
     * Ignores empty text; otherwise it commits, clears the session and records the text for the
     * delete-last-sentence voice command.
     */
    private fun commitDirect(text: String) {
        if (text.isEmpty()) return
        val ic = currentInputConnection ?: return
        ic.commitText(text, 1)
        session?.clear()
        lastCommitted = text
        refreshCandidates()
    }

    /** 把缓冲原样上屏；没有缓冲时返回 false。 */
    private fun tryCommitBufferRaw(): Boolean {
        // Called before layout switches and before opening the advisor, so a partly typed buffer
        // is committed as typed instead of being lost; it does not update lastCommitted.
        val sess = session ?: return false
        val raw = sess.rawCommit() ?: return false
        currentInputConnection?.commitText(raw, 1)
        refreshCandidates()
        return true
    }

    // =========================================================================
    // 键盘事件
    // =========================================================================
    override fun onKeyDown(key: Key) {
        // Recording starts on the press of the voice key; the release arrives as onKey with VOICE,
        // or as onTouchUp, and both end in stopVoice.
        if (key.action == KbAction.VOICE) startVoice()
    }

    override fun onKey(key: Key) {
        when (key.action) {
            KbAction.INPUT -> {
                when (mode) {
                    KbMode.ENGLISH, KbMode.NUMBER, KbMode.SYMBOL -> commitDirect(key.payload)
                    else -> {
                        // With no session yet, letters bypass the engine and are committed
                        // directly.
                        val sess = session ?: run { commitDirect(key.payload); return }
                        sess.type(key.payload)
                        updateComposing()
                    }
                }
            }
            KbAction.COMMIT -> commitWithPunct(key.payload)
            KbAction.SPACE -> handleSpace()
            KbAction.BACKSPACE -> handleBackspace()
            KbAction.ENTER -> handleEnter()
            KbAction.SHIFT -> {
                // Remembers the current Chinese layout so that toggleLanguage can return to it
                // later, then switches to uppercase English.
                if (mode == KbMode.PINYIN_QWERTY || mode == KbMode.PINYIN_T9) {
                    // 中文态点 ⇧ 直接切到英文大写
                    chineseMode = mode; letterMode = KbMode.ENGLISH
                    mode = KbMode.ENGLISH; shifted = true; applyMode()
                } else {
                    shifted = !shifted; applyMode()
                }
            }
            KbAction.SWITCH_LANG -> toggleLanguage()
            KbAction.SWITCH_MODE -> switchMode(key.payload)
            // Types an apostrophe into the session buffer.
            KbAction.SPLIT -> { session?.type("'"); updateComposing() }
            KbAction.VOICE -> stopVoice()
            KbAction.HANDWRITE -> { mode = KbMode.HANDWRITE; applyMode() }
            KbAction.SETTINGS -> openSettings()
            KbAction.HIDE -> requestHideSelf(0)
            else -> {}
        }
    }

    /**
     * Each long-press callback deletes one more unit; a long press on 。 commits ！ directly,
     * without picking a candidate.
     */
    override fun onKeyLongPress(key: Key) {
        if (key.action == KbAction.BACKSPACE) handleBackspace()
        else if (key.action == KbAction.COMMIT && key.payload == "。") commitDirect("！")
    }

    /**
     * dy is negative when the finger moves up. The cancel state arms beyond 70 dp up and disarms
     * only when the finger comes back within 40 dp, so at -55 dp the current state is kept.
     */
    override fun onTouchMove(dy: Float) {
        if (!recording) return
        if (dy < -dp(70f) && !cancelVoice) { cancelVoice = true; voicePanel.text = "↑ 松开取消" }
        else if (dy > -dp(40f) && cancelVoice) { cancelVoice = false; voicePanel.text = "🎤 正在听…\n松手结束，上滑取消" }
    }

    override fun onTouchUp() { if (recording) stopVoice() }

    /**
     * Picks the first candidate if there is one; if pickFirst returns null, the raw buffer is
     * committed instead, and a space is typed only when the buffer is empty.
     */
    private fun handleSpace() {
        val sess = session
        if (sess != null && !sess.isEmpty()) sess.pickFirst()?.let { applyPick(it) } ?: tryCommitBufferRaw()
        else commitDirect(" ")
    }

    private fun handleBackspace() {
        val sess = session
        // backspace() returning true means the session used the key on its own buffer, so the text
        // field is left alone.
        if (sess != null && sess.backspace()) { updateComposing(); return }
        val ic = currentInputConnection ?: return
        // 有选区按选区删，否则删光标前一字
        val sel = ic.getSelectedText(0)
        if (!sel.isNullOrEmpty()) ic.commitText("", 1) else ic.deleteSurroundingText(1, 0)
    }

    /**
     * A pending buffer is committed as typed and ends the key press, so Enter is not also sent.
     */
    private fun handleEnter() {
        val ic = currentInputConnection ?: return
        val sess = session
        val raw = sess?.rawCommit()
        if (raw != null) {   // 有缓冲时先原样上屏
            ic.commitText(raw, 1); refreshCandidates(); return
        }
        // 输入框声明了动作就执行动作，否则发送原始回车键
        val action = (currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
        // Example: a search box whose imeOptions carry IME_ACTION_SEARCH gets
        // performEditorAction(SEARCH) instead of a newline key.
        if (action != EditorInfo.IME_ACTION_UNSPECIFIED && action != EditorInfo.IME_ACTION_NONE) {
            ic.performEditorAction(action)
        } else {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
    }

    /**
     * 中英切换：中文态切到英文并记住当前中文布局；英文态切回记住的中文布局。
     */
    private fun toggleLanguage() {
        // Example: from SYMBOL mode, chineseMode stays unchanged and the keyboard goes to ENGLISH;
        // pressing the key again in ENGLISH returns to chineseMode with shift cleared.
        tryCommitBufferRaw()
        if (mode == KbMode.ENGLISH) {
            mode = chineseMode; letterMode = mode; shifted = false
        } else {
            if (mode == KbMode.PINYIN_T9 || mode == KbMode.PINYIN_QWERTY) chineseMode = mode
            mode = KbMode.ENGLISH; letterMode = KbMode.ENGLISH
        }
        applyMode()
    }

    /** ?123 键：回字母 / 数字↔符号互切。有残缺 buffer 先原样上屏。 */
    private fun switchMode(target: String) {
        // Pressing NUMBER twice returns to letterMode; an unknown target leaves mode as it is but
        // still re-applies the layout.
        tryCommitBufferRaw()
        when (target) {
            "LETTERS" -> mode = letterMode
            "SYMBOL" -> mode = if (mode == KbMode.SYMBOL) letterMode else KbMode.SYMBOL
            "NUMBER" -> mode = if (mode == KbMode.NUMBER) letterMode else KbMode.NUMBER
        }
        applyMode()
    }

    // =========================================================================
    // 候选条
    // =========================================================================
    override fun onCandidate(candidate: Candidate) {
        // Without a session, nothing is committed here, handwriting candidates included.
        // Handwriting results are absent from sess.candidates, so their index is -1 and they take
        // the direct-commit branch.
        val sess = session ?: return
        // 候选可能来自手写（不在引擎列表）——直接上屏
        val globalIndex = sess.candidates.indexOfFirst { it.text == candidate.text }
        val picked = if (globalIndex >= 0) sess.pick(globalIndex) else null
        if (picked != null) applyPick(picked)
        else {
            currentInputConnection?.commitText(candidate.text, 1)
            lastCommitted = candidate.text
            if (mode == KbMode.HANDWRITE) pad.clear()
            refreshCandidates()
        }
    }

    /** 提交选中文字并维护 composing 区（剩余拼音继续保留）。 */
    private fun applyPick(r: PickResult) {
        // Whatever r.remaining holds, for example the unpicked rest of a longer pinyin, becomes
        // the new composing text so the user can keep choosing.
        val ic = currentInputConnection ?: return
        ic.commitText(r.text, 1)
        lastCommitted = r.text
        if (r.remaining.isNotEmpty()) ic.setComposingText(r.remaining, 1)
        if (mode == KbMode.HANDWRITE) pad.clear()
        refreshCandidates()
        scheduleFlush()
    }

    /**
     * Debounces saving: each pick restarts the 800 ms timer, so a burst of picks ends in one
     * flush.
     */
    private fun scheduleFlush() {
        main.removeCallbacks(flushRunnable)
        main.postDelayed(flushRunnable, 800)
    }

    /**
     * Bar actions arrive as string ids; an id of the form long:<word> boosts that word and flushes
     * user words at once, without waiting for the debounce.
     */
    override fun onAction(id: String) {
        when (id) {
            "menu" -> showMenu()
            "advisor" -> showAdvisor()
            "handwrite" -> { mode = KbMode.HANDWRITE; applyMode() }
            "settings" -> openSettings()
            "hide" -> requestHideSelf(0)
            else -> if (id.startsWith("long:")) {
                val w = id.removePrefix("long:")
                userWords.boost(w, null)
                Toast.makeText(this, "「$w」已置顶", Toast.LENGTH_SHORT).show()
                refreshCandidates()
                userWords.flush()
            }
        }
    }

    // ---- 悬浮菜单 ----
    private fun showMenu() {
        // Each label is paired with its action; only the T9/full-keyboard toggle saves the chosen
        // mode through Config.saveMode.
        val items = listOf(
            "💘  恋爱军师" to { showAdvisor() },
            "✍  手写输入" to { mode = KbMode.HANDWRITE; applyMode() },
            "🔢  ${if (chineseMode == KbMode.PINYIN_T9) "切回全键盘" else "切换九宫格"}" to {
                tryCommitBufferRaw()   // 残缺拼音先上屏
                chineseMode = if (chineseMode == KbMode.PINYIN_T9) KbMode.PINYIN_QWERTY else KbMode.PINYIN_T9
                letterMode = chineseMode; mode = chineseMode
                Config.saveMode(this, mode); applyMode()
            },
            "⌨  英文键盘" to { letterMode = KbMode.ENGLISH; mode = KbMode.ENGLISH; applyMode() },
            "⚙  设置" to { openSettings() },
            "⌄  收起键盘" to { requestHideSelf(0) },
        )
        val menuBody = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.keyBg)
            setPadding(dpi(4f), dpi(4f), dpi(4f), dpi(4f))
        }
        // Created focusable with outside touch enabled, so a tap outside closes it; each item
        // dismisses the popup before running its action.
        val pop = PopupWindow(menuBody, dpi(160f), LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(GradientDrawable().apply { cornerRadius = dp(12f); setColor(palette.keyBg) })
            isOutsideTouchable = true
        }
        items.forEach { (label, action) ->
            menuBody.addView(TextView(this).apply {
                text = label; textSize = 15f
                setTextColor(palette.textMain)
                setPadding(dpi(14f), dpi(12f), dpi(14f), dpi(12f))
                setOnClickListener { pop.dismiss(); action() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Anchored from the bottom-right corner; with 50 dp keys the y offset is 4 × 50 + 56 = 256
        // dp.
        pop.showAtLocation(root, Gravity.BOTTOM or Gravity.END,
            dpi(8f), dpi(Config.keyHeight(this) * 4 + 56f))
    }

    // =========================================================================
    // 军师
    // =========================================================================
    private val advisorBackend = object : AdvisorPanel.Backend {
        override fun isConfigured() = Config.advisorConfigured(this@VoiceImeService)
        override fun complete(messages: List<ChatMsg>, image: ByteArray?) = advisor.complete(messages, image)
        override fun pickScreenshot() {
            // Set before launching the activity, because leaving the field for the picker triggers
            // onFinishInput, which would otherwise close the advisor.
            shotPicking = true
            try {
                startActivity(Intent(this@VoiceImeService, ShotPickActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Toast.makeText(this@VoiceImeService, "打不开相册：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        override fun clipboardText(): String = readClipboard()
    }

    private val advisorListener = object : AdvisorPanel.Listener {
        override fun onInsert(text: String) = advisorInsert(text)
        override fun onClose() = hideAdvisor()
        override fun onOpenSettings() = openSettings()
    }

    /**
     * Returns the first clip item coerced to text; no clip, an empty clip or any exception gives
     * an empty string.
     */
    private fun readClipboard(): String = try {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        if (clip != null && clip.itemCount > 0)
            clip.getItemAt(0).coerceToText(this)?.toString().orEmpty() else ""
    } catch (_: Exception) { "" }

    /**
     * Hides every other panel, including the voice overlay, and commits any pending buffer as
     * typed before showing the advisor.
     */
    private fun showAdvisor() {
        if (!uiReady) return
        advisorOpen = true
        tryCommitBufferRaw()
        kb.visibility = View.GONE; padContainer.visibility = View.GONE
        voicePanel.visibility = View.GONE
        advisorPanel.visibility = View.VISIBLE
        advisorPanel.onShow()
        bar.showStatus("军师：点生成回复，点一条直接上屏")
    }

    /**
     * Does nothing unless the advisor is open; applyMode then restores the keyboard or the pad
     * according to mode.
     */
    private fun hideAdvisor() {
        if (!advisorOpen) return
        advisorOpen = false
        advisorPanel.visibility = View.GONE
        applyMode()
    }

    /**
     * The status line echoes at most the first 14 characters of the inserted text.
     */
    private fun advisorInsert(text: String) {
        currentInputConnection?.commitText(text, 1)
        lastCommitted = text
        bar.showStatus("已上屏：${text.take(14)}")
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // =========================================================================
    // 手写
    // =========================================================================
    override fun onStrokes(strokes: List<FloatArray>) {
        // Recognition runs off the main thread and asks for up to 9 results; these become CHAR
        // candidates carrying the recognizer's score, shown with an empty buffer.
        val model = hwModel
        if (model == null || !model.loaded) { bar.showStatus("手写模板未就绪…"); return }
        bar.showStatus("识别中…")
        Thread {
            val res = HwRecognizer.recognize(model, strokes, 9)
            main.post {
                if (res.isEmpty()) { bar.showStatus("没认出来，再写一次"); return@post }
                candidates = res.map { Candidate(it.text, "", CandKind.CHAR, 0, it.score) }
                bar.setCandidates(candidates, "")
            }
        }.start()
    }

    override fun onPadEmpty() { if (mode == KbMode.HANDWRITE) bar.showStatus("手写：写一个字，停笔出候选") }

    // =========================================================================
    // 语音
    // =========================================================================
    private fun startVoice() {
        // A missing ASR configuration and a missing microphone permission both end by opening
        // settings without recording.
        if (recording) return
        if (!Config.asrConfigured(this)) {
            bar.showStatus("还没配置语音识别：设置 → 语音识别")
            openSettings()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            bar.showStatus("缺少麦克风权限：打开「随手输入法」App 授权")
            openSettings()
            return
        }
        pcm.reset()
        // The record buffer is the platform minimum for 16-bit mono at SAMPLE_RATE, but never less
        // than 8192 bytes.
        val buf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(buf, 8192))
        // A recorder that fails to initialize is released immediately, and recording stays off.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); bar.showStatus("麦克风初始化失败"); return
        }
        recorder = rec
        recording = true; cancelVoice = false
        voicePanel.text = "🎤 正在听…\n松手结束，上滑取消"
        voicePanel.visibility = View.VISIBLE
        rec.startRecording()
        worker = Thread {
            // 16000 samples per second × 2 bytes per sample = 32000 bytes per second, so 3200
            // bytes is 100 ms.
            val chunk = ByteArray(3200)   // 100ms @16k
            while (recording) {
                val n = rec.read(chunk, 0, chunk.size)
                if (n > 0) pcm.write(chunk, 0, n)
            }
        }.also { it.start() }
    }

    /**
     * Order matters: clearing recording ends the worker loop, stopping and releasing frees the
     * microphone, and join waits up to 500 ms for the worker before pcm is read.
     */
    private fun stopVoice() {
        if (!recording) return
        recording = false
        val rec = recorder
        try { rec?.stop() } catch (_: Exception) {}
        rec?.release(); recorder = null
        worker?.join(500)
        voicePanel.visibility = View.GONE
        if (cancelVoice) { pcm.reset(); bar.showStatus("已取消"); return }
        val wav = pcm.toByteArray()
        pcm.reset()
        // Under 3200 bytes, that is less than 100 ms of audio, is rejected before calling ASR.
        if (wav.size < 3200) { bar.showStatus("说得太短，再说一次"); return }
        bar.showStatus("识别中…")
        Thread {
            try {
                // The rule store's hotwords go to the recognizer with the audio; a null asr yields
                // an empty string and takes the blank branch.
                val raw = asr?.transcribe(wav, SAMPLE_RATE, store.hotwords()).orEmpty()
                if (raw.isBlank()) {
                    main.post { bar.showStatus("没听清，再说一次") }
                    return@Thread
                }
                var text = raw
                // The text is normalized in a fixed order: dialect first, then digits, then the
                // correction rules.
                if (Config.enableDialect(this)) text = DialectNormalizer.normalize(text, Config.dialect(this))
                if (Config.enableDigit(this)) text = DigitNormalizer.normalize(text)
                text = correction.apply(text)
                main.post {
                    // 开启语音指令且识别结果是指令时，执行指令而不上屏
                    if (Config.enableCommand(this) && handleCommand(text)) return@post
                    commitDirect(text)
                    // Example: a 20-character result shows its first 12 characters followed by an
                    // ellipsis.
                    bar.showStatus("已输入 ${text.take(12)}${if (text.length > 12) "…" else ""}")
                }
            } catch (e: Exception) {
                // Any failure during transcription or normalization ends as a status message, with
                // nothing committed.
                main.post { bar.showStatus(e.message ?: "识别失败") }
            }
        }.start()
    }

    /**
     * 语音指令：识别串为指令 → 执行后返 true；否则返 false 交上层直接上屏。
     * 去掉首尾空白与句末标点后超过 10 字的不视为指令。
     */
    private fun handleCommand(raw: String): Boolean {
        // Example: 删掉这句。 trims to 删掉这句, which matches the first pattern. That deletes
        // lastCommitted's length clamped to 1..200 characters, so with 你好， it deletes 3, and with
        // an empty lastCommitted it deletes 1.
        val t = raw.trim().trimEnd('。', '，', '！', '？', '.', ',', '!', '?')
        if (t.length > 10) return false
        val ic = currentInputConnection ?: return false
        when {
            t.matches(Regex("(删除|删掉|去掉)(这|那)?(一)?句")) ||
                t.matches(Regex("(上|前)(一)?句(删除|删掉)?")) -> {
                ic.deleteSurroundingText(lastCommitted.length.coerceIn(1, 200), 0)
                lastCommitted = ""
            }
            t.matches(Regex("(全部|都|统统)?(删除|删掉|清空)(掉)?")) -> {
                // The clear-all pattern also deletes only lastCommitted's length, clamped to
                // 1..500 characters.
                ic.deleteSurroundingText(lastCommitted.length.coerceIn(1, 500), 0)
                lastCommitted = ""
            }
            t.matches(Regex("退格|删除一个字")) -> ic.deleteSurroundingText(1, 0)
            t.matches(Regex("(换行|下一行|回车)")) -> ic.commitText("\n", 1)
            // Returning true here means the result is discarded and nothing is committed.
            t.matches(Regex("(重新说|重来|重新识别)")) -> { /* 丢弃这次结果，什么都不上屏 */ }
            else -> return false
        }
        // 指令串本身不上屏
        return true
    }

    // =========================================================================
    // 生命周期
    // =========================================================================
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        // Resets per-field state and picks the layout from the input class. In a phone field, mode
        // becomes NUMBER, chineseMode is kept, and letterMode falls back to chineseMode.
        super.onStartInput(attribute, restarting)
        session?.clear()
        candidates = emptyList()
        lastCommitted = ""
        // 按输入框类型定默认态（数字框直接 123）
        val cls = (attribute?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        mode = when (cls) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE -> KbMode.NUMBER
            else -> Config.keyboardMode(this)
        }
        if (mode == KbMode.PINYIN_T9 || mode == KbMode.PINYIN_QWERTY) chineseMode = mode
        letterMode = if (mode == KbMode.ENGLISH) KbMode.ENGLISH else chineseMode
        shifted = false
        if (uiReady) applyMode()
    }

    /**
     * Saves the stores and clears the composition when the field loses input; the advisor stays
     * open while the screenshot picker is up.
     */
    override fun onFinishInput() {
        super.onFinishInput()
        if (advisorOpen && !shotPicking) hideAdvisor()
        store.flush()
        userWords.flush()
        session?.clear()
        candidates = emptyList()
    }

    /**
     * Setting cancelVoice first makes stopVoice discard any recorded audio instead of sending it
     * to ASR; stopVoice returns at once if nothing is recording.
     */
    override fun onDestroy() {
        // A hold that never got its release still ends here, so the microphone is let go.
        cancelVoice = true; stopVoice()
        store.flush()
        userWords.flush()
        super.onDestroy()
    }

    /**
     * Showing the window again marks the end of the screenshot pick, so a later onFinishInput may
     * close the advisor.
     */
    override fun onWindowShown() {
        super.onWindowShown()
        shotPicking = false
    }

    /**
     * Always false, so the extract-text fullscreen mode is never used.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * Run by scheduleFlush after the debounce delay, saving both user words and rules.
     */
    private val flushRunnable = Runnable { userWords.flush(); store.flush() }

    // 词库引擎是否已就绪
    internal fun isEngineReady() = decoder != null

    /**
     * Sample rate shared by AudioRecord setup and the ASR request.
     */
    companion object { private const val SAMPLE_RATE = 16000 }
}
