package com.teltavan.voiceime.advisor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.teltavan.voiceime.ui.AdvisorPanel
import java.io.ByteArrayOutputStream

/** 选一张聊天截图：打开相册，把图压成 JPEG 交给等图的军师面板，然后关掉自己。 */
class ShotPickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) {
            val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            if (bmp != null) {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                AdvisorPanel.deliverShot(out.toByteArray())
            }
        }
        finish()
    }

    companion object { private const val REQ = 1 }
}
