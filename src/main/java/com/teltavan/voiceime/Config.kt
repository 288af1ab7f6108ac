/*
 * Wraps one private SharedPreferences file, read and written by key with a default on every read.
 * Grouped getters assemble AsrConfig and AdvisorConfig. The cloud-account getters and the save
 * helpers write the same keys the getters read. Some values are stored in derived form: the
 * keyboard mode is kept as its enum name, and the quota as display text.
 */
package com.teltavan.voiceime

import android.content.Context
import android.content.SharedPreferences
import com.teltavan.ime.core.KbMode
import com.teltavan.voiceime.advisor.AdvisorConfig
import com.teltavan.voiceime.asr.AsrConfig
import com.teltavan.voiceime.cloud.CloudUser

/** 应用配置集中读写（SharedPreferences） */
object Config {
    /**
     * The preferences file name shared by every getter and setter in this object.
     */
    private const val P = "voiceime"
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun asr(ctx: Context): AsrConfig {
        val sp = prefs(ctx)
        // The default is repeated after ?: because getString's result is nullable even when a
        // default is passed.
        return AsrConfig(
            provider = sp.getString("provider", "http") ?: "http",
            endpoint = sp.getString("endpoint", "") ?: "",
            apiKey = sp.getString("apiKey", "") ?: "",
            model = sp.getString("model", "whisper-1") ?: "whisper-1",
            appId = sp.getString("appId", "") ?: "",
            apiSecret = sp.getString("apiSecret", "") ?: "",
            accent = sp.getString("accent", "mandarin") ?: "mandarin",
        )
    }

    /** 当前方言（默认 mandarin） */
    fun dialect(ctx: Context): String = prefs(ctx).getString("dialect", "mandarin") ?: "mandarin"
    fun enableDialect(ctx: Context): Boolean = prefs(ctx).getBoolean("dialectNorm", false)
    fun enableDigit(ctx: Context): Boolean = prefs(ctx).getBoolean("digitNorm", true)
    fun enableCommand(ctx: Context): Boolean = prefs(ctx).getBoolean("command", true)

    /** 是否已配置可用的 ASR（本机 endpoint 无需 key） */
    fun asrConfigured(ctx: Context): Boolean {
        val c = asr(ctx)
        // A "xunfei" provider needs both appId and apiKey. Any other provider needs an apiKey, or
        // an endpoint on plain-http localhost that works without one.
        return if (c.provider == "xunfei") c.appId.isNotBlank() && c.apiKey.isNotBlank()
        else c.apiKey.isNotBlank() || c.endpoint.startsWith("http://localhost")
    }

    /** 文本整理（LLM）配置 */
    fun advisor(ctx: Context): AdvisorConfig {
        val sp = prefs(ctx)
        return AdvisorConfig(
            endpoint = sp.getString("advEndpoint", "https://api.openai.com/v1") ?: "",
            apiKey = sp.getString("advKey", "") ?: "",
            model = sp.getString("advModel", "gpt-4o-mini") ?: "gpt-4o-mini",
            cloudMode = sp.getBoolean("advCloud", true),
            cloudBase = cloudBase(ctx),
            cloudToken = cloudToken(ctx),
        )
    }

    /**
     * Delegates to the configured property of the freshly built AdvisorConfig.
     */
    fun advisorConfigured(ctx: Context): Boolean = advisor(ctx).configured

    /** 后端地址与用户信息（token 等存于 SharedPreferences） */
    fun cloudBase(ctx: Context): String =
        prefs(ctx).getString("cloudBase", "https://cloud.example") ?: "https://cloud.example"
    fun cloudToken(ctx: Context): String = prefs(ctx).getString("cloudToken", "") ?: ""
    fun cloudEmail(ctx: Context): String = prefs(ctx).getString("cloudEmail", "") ?: ""
    fun cloudPlanName(ctx: Context): String = prefs(ctx).getString("cloudPlan", "") ?: ""
    fun cloudQuota(ctx: Context): String = prefs(ctx).getString("cloudQuota", "") ?: ""

    /**
     * The quota is stored as formatted text: for example, quotaLeft 3 and dailyLimit 10 give "剩
     * 3/10 次".
     */
    fun saveCloudUser(ctx: Context, u: CloudUser) {
        prefs(ctx).edit()
            .putString("cloudToken", u.token)
            .putString("cloudEmail", u.email)
            .putString("cloudPlan", u.planName)
            .putString("cloudQuota", "剩 ${u.quotaLeft}/${u.dailyLimit} 次")
            .apply()
    }
    /**
     * Removes only the four keys written by saveCloudUser; cloudBase and other settings are kept.
     */
    fun clearCloud(ctx: Context) =
        prefs(ctx).edit().remove("cloudToken").remove("cloudEmail")
            .remove("cloudPlan").remove("cloudQuota").apply()

    /**
     * The numeric quota cannot be parsed back from the stored text, so both counts are 0. A
     * missing plan yields 免费版 here, but an empty string from cloudPlanName.
     */
    fun cloudUser(ctx: Context) = CloudUser(
        token = cloudToken(ctx), email = cloudEmail(ctx),
        planName = prefs(ctx).getString("cloudPlan", "免费版") ?: "免费版",
        quotaLeft = 0, dailyLimit = 0,
    )

    /** 云端整理开关 */
    fun cloudMode(ctx: Context): Boolean = prefs(ctx).getBoolean("advCloud", true)
    /**
     * Writes the same "advCloud" key that advisor() and cloudMode() read, with both defaulting to
     * true.
     */
    fun saveCloudMode(ctx: Context, on: Boolean) = save(ctx, "advCloud", on)

    /** 上次键盘模式 / 按键高度 / 振动 / 手写开关（持久化） */
    fun keyboardMode(ctx: Context): KbMode {
        val s = prefs(ctx).getString("kbMode", "PINYIN_QWERTY") ?: "PINYIN_QWERTY"
        // An unknown stored name makes valueOf throw, and runCatching then falls back to
        // PINYIN_QWERTY.
        return runCatching { KbMode.valueOf(s) }
            .getOrDefault(KbMode.PINYIN_QWERTY)
    }
    /**
     * Saves the enum name so that keyboardMode can restore it with valueOf.
     */
    fun saveMode(ctx: Context, mode: KbMode) = save(ctx, "kbMode", mode.name)
    /**
     * Stored as an Int with a default of 52, then returned as a Float.
     */
    fun keyHeight(ctx: Context): Float = prefs(ctx).getInt("keyHeight", 52).toFloat()
    fun saveKeyHeight(ctx: Context, v: Int) = prefs(ctx).edit().putInt("keyHeight", v).apply()
    fun vibrate(ctx: Context): Boolean = prefs(ctx).getBoolean("vibrate", true)
    fun handwriteEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("handwrite", true)
    /** 选词后自动补空格 */
    fun autoSpace(ctx: Context): Boolean = prefs(ctx).getBoolean("autoSpace", true)

    /**
     * apply() updates the in-memory preferences immediately and writes to disk asynchronously, so
     * later reads see the new value at once.
     */
    fun save(ctx: Context, key: String, value: String) =
        prefs(ctx).edit().putString(key, value).apply()
    fun save(ctx: Context, key: String, value: Boolean) =
        prefs(ctx).edit().putBoolean(key, value).apply()
}
