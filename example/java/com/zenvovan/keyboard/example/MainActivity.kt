package com.zenvovan.keyboard.example

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.callback.CheckNewNoticeCallback

/** The launcher: sets the keyboard SDK up and opens its screens. */
class MainActivity : AppCompatActivity() {

    private val textColors = arrayListOf(Color.BLACK, Color.WHITE, Color.RED, Color.BLUE)
    private val lineColors = arrayListOf(Color.GRAY, Color.WHITE, Color.RED, Color.BLUE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity_main)
        val sdk = KeyboardSDK.sharedInstance(this)!!
        sdk.setupInActivity()

        val status = findViewById<TextView>(R.id.example_status)
        findViewById<TextView>(R.id.example_tutorial).setOnClickListener { sdk.startTutorialActivity(this) }
        findViewById<TextView>(R.id.example_settings).setOnClickListener { sdk.startSettingsActivity(this) }
        findViewById<TextView>(R.id.example_first_settings).setOnClickListener { sdk.startFirstSettingsActivity(this) }
        findViewById<TextView>(R.id.example_theme_camera).setOnClickListener {
            sdk.startCreateThemeFromCameraActivity(this, textColors, lineColors)
        }
        findViewById<TextView>(R.id.example_theme_gallery).setOnClickListener {
            sdk.startCreateThemeFromGalleryActivity(this, textColors, lineColors)
        }
        findViewById<TextView>(R.id.example_notice).setOnClickListener {
            sdk.checkNewNotice(object : CheckNewNoticeCallback {
                override fun onSuccess(hasNewNotice: Boolean, newNoticeURL: String) {
                    status.text = if (hasNewNotice) getString(R.string.example_new_notice, newNoticeURL)
                    else getString(R.string.example_no_notice)
                    sdk.readNewNotice()
                }

                override fun onFailure() {
                    status.setText(R.string.example_notice_failed)
                }
            })
        }
    }
}
