/*
 * Starts a named background thread when the process is created, which builds the dictionary from
 * the dict.txt asset and the handwriting model from hw.bin. Each object is published into its
 * volatile companion field only after it is fully loaded, so readers see either null or a finished
 * object. Code that needs the dictionary early can poll it through awaitDict.
 */
package com.teltavan.voiceime

import android.app.Application
import com.teltavan.ime.core.ChineseDict
import com.teltavan.ime.core.HwModel

/**
 * 进程级单例：启动时在后台线程预加载词库与手写模型。
 */
class App : Application() {

    companion object {
        lateinit var instance: App
            private set
        @Volatile var dict: ChineseDict? = null
            private set
        @Volatile var hw: HwModel? = null
            private set

        /** 若尚未加载则阻塞等待（上限 ms） */
        fun awaitDict(timeoutMs: Long = 4000): ChineseDict? {
            val start = System.currentTimeMillis()
            // Polls every 40 ms; with the default 4000 ms and a failed load, this returns null
            // after roughly four seconds.
            while (dict == null && System.currentTimeMillis() - start < timeoutMs) {
                Thread.sleep(40)
            }
            return dict
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Thread({ load() }, "ime-preload").start()
    }

    private fun load() {
        // Two separate try blocks mean a dictionary failure does not block the model load; a
        // failed part just leaves its field null.
        try {
            val d = ChineseDict()
            assets.open("dict.txt").use { d.load(it) }
            d.sortAll()
            dict = d
        } catch (_: Throwable) {}
        try {
            val m = HwModel()
            assets.open("hw.bin").use { m.load(it.readBytes()) }
            hw = m
        } catch (_: Throwable) {}
    }
}
