package com.zenvovan.keyboard.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TabHost
import android.view.inputmethod.EditorInfo
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromCameraActivity
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromGalleryActivity
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromPresetActivity
import com.zenvovan.keyboard.sdk.activity.FirstSettingsActivity
import com.zenvovan.keyboard.sdk.activity.SettingsActivity
import com.zenvovan.keyboard.sdk.activity.TutorialActivity
import com.zenvovan.keyboard.sdk.activity.UpdateThemeActivity
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.fragment.theme.CustomizeThemeFragment
import com.zenvovan.keyboard.sdk.fragment.theme.EditImageFragment
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.CustomThemeGenre
import com.zenvovan.keyboard.sdk.fragment.tutorial.TutorialDialogFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import com.zenvovan.keyboard.sdk.R as SdkR

/**
 * The start: `mvn -B test -Dtest=ExampleStart` runs the example host app under Robolectric with
 * the stand-in server and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleStart {

    @Test
    fun launcher() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ExampleApplication.server!!.requests.any { it.path == "/api/config" } }
        capture(activity.window.decorView, "launcher")
    }

    @Test
    fun keyboard() {
        val service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        val input = service.onCreateInputView()
        service.onStartInputView(EditorInfo(), false)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        capture(input.findViewById(SdkR.id.keyboard_frame), "keyboard")
    }

    @Test
    fun keyboardWithAd() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ExampleApplication.server!!.requests.any { it.path == "/api/v2/config" } }
        val service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        val input = service.onCreateInputView()
        service.onStartInputView(EditorInfo(), false)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        service.onWindowShown()
        // the ad's icon, loaded once the ad is in
        val icon = (input.findViewById<ViewGroup>(SdkR.id.ad_view).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        waitFor { icon.drawable != null }
        capture(input.findViewById(SdkR.id.keyboard_frame), "keyboard_ad")
    }

    @Test
    fun stampPanel() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { com.zenvovan.keyboard.sdk.database.DatabaseManager.sharedInstance(host)!!.applicationInfo!!.isStampAvailable }
        val service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        val input = service.onCreateInputView()
        service.onStartInputView(EditorInfo(), false)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        service.showStampView()
        waitFor { ExampleApplication.server!!.requests.count { it.path.startsWith("/stamps/images/") } >= 15 }
        capture(input.findViewById(SdkR.id.stamp_view), "stamp_panel")
    }

    @Test
    fun settings() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.findViewById<View>(R.id.example_settings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        capture(settings.window.decorView, "settings_main")
        for (page in listOf("pref_keyboard", "pref_dictionary", "pref_input_support")) {
            val main = settings.supportFragmentManager.findFragmentById(SdkR.id.container) as PreferenceFragmentCompat
            main.findPreference<Preference>(page)!!.performClick()
            capture(settings.window.decorView, "settings_" + page.removePrefix("pref_"))
            settings.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun tutorial() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.findViewById<View>(R.id.example_tutorial).performClick()
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        capture(tutorial.window.decorView, "tutorial_terms")
        tutorial.findViewById<View>(SdkR.id.agree_button).performClick()
        capture(tutorial.window.decorView, "tutorial_activate_keyboard")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val page = tutorial.supportFragmentManager.findFragmentById(SdkR.id.container)!!
        val dialog = page.childFragmentManager.findFragmentByTag(TutorialDialogFragment::class.java.name) as TutorialDialogFragment
        capture(dialog.dialog!!.window!!.decorView, "tutorial_dialog")
    }

    @Test
    fun firstSettings() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.findViewById<View>(R.id.example_first_settings).performClick()
        val settings = Robolectric.buildActivity(FirstSettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        capture(settings.window.decorView, "first_settings")
    }

    @Test
    fun themeCamera() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.findViewById<View>(R.id.example_theme_camera).performClick()
        val camera = Robolectric.buildActivity(CreateThemeFromCameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        capture(camera.window.decorView, "theme_camera")
    }

    @Test
    @Config(shadows = [RealTabHost::class, RealTabSpec::class])
    fun themeGallery() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.findViewById<View>(R.id.example_theme_gallery).performClick()
        val gallery = Robolectric.buildActivity(CreateThemeFromGalleryActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val image = File(host.cacheDir, "picked.png")
        image.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(gallery).receiveResult(shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitFor { gallery.supportFragmentManager.findFragmentById(SdkR.id.container) is EditImageFragment }
        capture(gallery.window.decorView, "theme_gallery_crop")
        gallery.findViewById<View>(SdkR.id.decide_button).performClick()
        waitFor { gallery.supportFragmentManager.findFragmentById(SdkR.id.container) is CustomizeThemeFragment }
        for ((tab, name) in listOf("background", "buttons", "font").withIndex()) {
            gallery.findViewById<TabHost>(android.R.id.tabhost).currentTab = tab
            capture(gallery.window.decorView, "theme_editor_$name")
        }
    }

    @Test
    @Config(shadows = [RealTabHost::class, RealTabSpec::class])
    fun themeUpdate() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sdk = KeyboardSDK.sharedInstance(host)!!
        var added: CustomTheme? = null
        val size = host.resources.displayMetrics.widthPixels to host.resources.getDimensionPixelSize(SdkR.dimen.input_frame_height)
        sdk.addCustomTheme(picture(size), picture(size), CustomTheme("example", Color.WHITE, Color.YELLOW, null, 0, 0, 1, 100, true, 2, 255),
            object : CreateThemeCallback {
                override fun onComplete(success: Boolean, theme: CustomTheme?) { added = theme }
            })
        waitFor { added != null }
        sdk.startUpdateThemeActivity(host, themeColors, themeColors, sdk.getCustomTheme(added!!.id))
        val update = Robolectric.buildActivity(UpdateThemeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor { update.supportFragmentManager.findFragmentById(SdkR.id.container) is CustomizeThemeFragment }
        capture(update.window.decorView, "theme_update")
    }

    @Test
    @Config(shadows = [RealTabHost::class, RealTabSpec::class])
    fun themePreset() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sdk = KeyboardSDK.sharedInstance(host)!!
        var preset: CustomTheme? = null
        sdk.getPresetCustomThemesFromServer(object : KeyboardSDK.GetPresetCustomThemeCallback {
            override fun onComplete(result: Boolean, genres: List<CustomThemeGenre>?) { preset = genres!![0].customThemes!![0] }
        })
        waitFor { preset != null }
        sdk.startUpdateThemeFromPresetActivity(host, themeColors, themeColors, preset)
        val edit = Robolectric.buildActivity(CreateThemeFromPresetActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor { edit.supportFragmentManager.findFragmentById(SdkR.id.container) is CustomizeThemeFragment }
        capture(edit.window.decorView, "theme_preset")
    }

    companion object {
        private val themeColors = listOf(Color.WHITE, Color.BLACK, Color.RED)

        /** A picture to make themes of: sky, sun and ground. */
        fun picture(size: Pair<Int, Int> = 800 to 600): Bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this).apply { drawColor(Color.rgb(90, 160, 230)) }
            canvas.drawCircle(width * 0.75f, height * 0.3f, height * 0.15f, Paint().apply { color = Color.rgb(250, 200, 40) })
            canvas.drawRect(0f, height * 0.67f, width.toFloat(), height.toFloat(), Paint().apply { color = Color.rgb(60, 150, 70) })
        }

        /** Runs the main looper (and its clock) until [done] or 10 s have passed. */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Draws [view] as laid out into target/screens/<name>.png. */
        fun capture(view: View, name: String): File {
            shadowOf(Looper.getMainLooper()).idle()
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png")
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }
}
