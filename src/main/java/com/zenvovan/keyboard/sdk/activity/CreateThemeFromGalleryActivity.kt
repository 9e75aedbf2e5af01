/*
 * Builds a theme from an image the user picks in the device gallery. onCreate opens the picker.
 * onActivityResult decodes the chosen image behind a progress dialog, writes the bitmap to a temp
 * file in the external cache and hands that path to startEditImage. A failed decode shows a toast
 * and closes the screen. Backing out of the picker closes it too, leaving the RESULT_CANCELED set
 * at start.
 */
package com.zenvovan.keyboard.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.zenvovan.keyboard.sdk.ProgressDialog
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.util.FileUtil
import com.zenvovan.keyboard.sdk.util.GalleryUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil

/**
 * 端末のギャラリーを使用してカスタムテーマを作成するアクティビティ
 */
class CreateThemeFromGalleryActivity : CreateThemeActivity() {
    /**
     * Assigned in onCreate from the shared GalleryUtil before the picker is launched.
     */
    private var galleryUtil: GalleryUtil? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_theme_from_gallery)
        galleryUtil = GalleryUtil.sharedInstance(this)

        // あらかじめ結果をキャンセルにしておく
        setResult(RESULT_CANCELED)
        // Opens the picker right away, once: a re-created screen waits for the result of the open one.
        // This screen has no UI of its own until an image comes back.
        if (savedInstanceState == null) startGalleryPicker()
    }

    private fun startGalleryPicker() {
        // onActivityResult matches this request code to tell the picker's result from others.
        startActivityForResult(galleryUtil?.getGalleryIntent(), 10002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                val uri = data?.data
                // The load is posted through ThreadUtil.callDelayed rather than run inline, and
                // the dialog is shown from inside that callback.
                ThreadUtil.callDelayed({
                    val dialog = ProgressDialog.newInstance("画像読み込み中…")
                    dialog.show(supportFragmentManager, "TAG")
                    // uri is null when data or its data is null. The decoder reports the outcome
                    // through valid, and the dialog is dismissed before either branch runs.
                    galleryUtil?.decodeDocumentBitmap(uri) { valid, bitmap ->
                        dialog.dismiss()
                        if(!valid) {
                            Toast.makeText(this, "画像の取得に失敗しました", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            // On success the bitmap is saved under externalCacheDir, and the saved
                            // path goes to startEditImage with isGallery set to true.
                            FileUtil.saveToTempFile(bitmap, externalCacheDir, object : FileUtil.SaveToTempFileCallback {
                                override fun onTempFileSaved(filePath: String?) {
                                    startEditImage(filePath, true)
                                }
                            })
                        }
                    }
                }, 100)
            } else {
                // Any result other than OK, such as the user backing out of the picker, closes the
                // screen with the result still cancelled.
                finish()
            }
        } else {
            // Results for other request codes go to the base handler.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
