/*
 * Robolectric tests that take the SDK theme editor from a launcher call to a saved theme. They
 * cover the gallery flow (document pick, crop, editor, confirmation, result dialog), editing a
 * saved theme, and a preset theme. They also check the share intent, stream closing in
 * GalleryUtil, and the callback launcher on a PoiKeyHost. The helpers chain together: started
 * builds the activity from the intent recorded on MainActivity, and editorFromGallery answers the
 * picker with a PNG and presses decide. pressCreate returns the result dialog, and
 * closedWithThemeId dismisses it and reads the returned id. Each test gets a fresh MainActivity
 * from startExample and the shared KeyboardSDK instance.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TabHost
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleStart.Companion.picture
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.example.RealTabHost
import com.zenvovan.keyboard.example.RealTabSpec
import com.zenvovan.keyboard.example.TestExampleApplication
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.PresetCustomTheme
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.GalleryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** A PoiKey build of the example host app. */
class PoiKeyHost : TestExampleApplication() {
    override val isPoiKeyBuild = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabSpec::class])
class CustomizeThemeFragmentTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same two colours are passed as both colour lists to every launcher call.
     */
    private val colors = listOf(Color.BLACK, Color.RED)
    private lateinit var main: MainActivity
    private lateinit var sdk: KeyboardSDK

    @Before
    fun startExample() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // sharedInstance is read with !!, so a null instance fails setup at once instead of
        // failing later in a test.
        sdk = KeyboardSDK.sharedInstance(context)!!
    }

    /**
     * Takes the next intent recorded on MainActivity, which consumes it, and fails if it targets a
     * class other than the given type before building and setting up that activity.
     */
    private fun <A : Activity> started(type: Class<A>): A {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun editor(activity: AppCompatActivity): CustomizeThemeFragment {
        // The container's fragment may be replaced only after queued work runs, so the helper
        // waits for the editor before casting.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) is CustomizeThemeFragment }
        return activity.supportFragmentManager.findFragmentById(R.id.container) as CustomizeThemeFragment
    }

    private fun dialog(): AlertDialog {
        // getLatestAlertDialog returns the most recent dialog, so after the confirmation is
        // answered this picks up whichever dialog follows.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Presses the editor's create/update button and answers the confirmation if one is asked. */
    private fun pressCreate(fragment: CustomizeThemeFragment, confirm: Boolean): AlertDialog {
        fragment.requireView().findViewById<android.view.View>(R.id.create_button).performClick()
        if (confirm) dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmation and the result dialog are both alert dialogs; waiting for
        // img_keyboard_preview makes sure dialog() below returns the result dialog.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<android.view.View>(R.id.img_keyboard_preview) != null }
        return dialog()
    }

    /**
     * The start lambda lets callers swap in another launcher, and crop runs while
     * EditImageFragment is shown, before decide is pressed.
     */
    private fun editorFromGallery(start: () -> Unit = { sdk.startCreateThemeFromGalleryActivity(main, colors, colors) },
                                  crop: (AppCompatActivity) -> Unit = {}): Pair<AppCompatActivity, CustomizeThemeFragment> {
        start()
        val activity = started(com.zenvovan.keyboard.sdk.activity.CreateThemeFromGalleryActivity::class.java)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val image = File(context.cacheDir, "picked.png")
        image.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker is answered with a file Uri to a PNG written by picture(), which stands for
        // the picked document.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) is EditImageFragment }
        crop(activity)
        activity.findViewById<android.view.View>(R.id.decide_button).performClick()
        val fragment = editor(activity)
        // The cropped temp file in the editor's arguments must be as wide as the display and as
        // tall as input_frame_height, which is the keyboard area.
        val cropped = BitmapFactory.decodeFile((fragment.requireArguments().getSerializable(CustomizeThemeFragment.ARG_TEMP_IMG_FILE) as File).path)
        assertEquals(context.resources.displayMetrics.widthPixels, cropped.width)
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.input_frame_height), cropped.height)
        return activity to fragment
    }

    private fun createFromGallery(start: () -> Unit = { sdk.startCreateThemeFromGalleryActivity(main, colors, colors) }): Pair<AppCompatActivity, AlertDialog> {
        val (activity, fragment) = editorFromGallery(start)
        // The gallery path always asks for confirmation, so confirm is true here.
        return activity to pressCreate(fragment, confirm = true)
    }

    /** Closes the result dialog; the screen finishes with RESULT_OK and hands back the theme's id. */
    private fun closedWithThemeId(activity: Activity, result: AlertDialog): String {
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The theme id comes back in the custom_theme_id extra; !! fails the test if the result
        // intent lacks it.
        return shadowOf(activity).resultIntent.getStringExtra("custom_theme_id")!!
    }

    @Test
    fun galleryPickCropAndEditCreatesTheCurrentTheme() {
        val (activity, result) = createFromGallery()
        val id = closedWithThemeId(activity, result)
        // A newly created theme becomes the current theme, is stored as type CUSTOM, and gets a
        // directory named by its id under the shared path.
        assertEquals(id, sdk.getCurrentCustomTheme()!!.id)
        assertEquals(CustomTheme.Type.CUSTOM, sdk.getCustomTheme(id)!!.type)
        assertTrue(File(sdk.getSharedPath(), id).isDirectory)
    }

    /**
     * Native graphics are needed for shot() to draw real pixels, so that sameAs can tell two
     * previews apart.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachEditorSettingChangesThePreview() {
        val (_, fragment) = editorFromGallery()
        val view = fragment.requireView()
        // The parent of the preview image is captured, so overlays drawn in the same frame count
        // as changes too.
        val preview = view.findViewById<View>(R.id.keyboard_preview_image_view).parent as View
        // the window laid out and drawn at once, cut to the preview: the interactive set's
        // bubbles fly over it and are gone when the looper runs on
        fun shot(): Bitmap {
            val root = preview.rootView
            // Measuring and laying out at the current size applies pending changes before drawing,
            // without running the looper that would remove the bubbles.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
            val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(window))
            // The window position of the preview turns the full-window bitmap into a crop of just
            // the preview area.
            val at = IntArray(2).also { preview.getLocationInWindow(it) }
            return Bitmap.createBitmap(window, at[0], at[1], preview.width, preview.height)
        }
        fun changes(setting: String, edit: () -> Unit) {
            val before = shot()
            edit()
            // The setting name is the assertion message, so a failure names the setting that did
            // not change the preview.
            assertFalse(setting, before.sameAs(shot()))
        }
        fun pick(tab: Int, list: Int) {
            view.findViewById<TabHost>(android.R.id.tabhost).currentTab = tab
            // Idling after switching tabs lets the tab's RecyclerView lay out, so the view holder
            // at position 1 exists for the click.
            shadowOf(Looper.getMainLooper()).idle()
            view.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        // Setting progress from code reports fromUser as false, so the preview must update on any
        // progress change, not only on drags.
        changes("brightness") { view.findViewById<SeekBar>(R.id.customize_background_brightness).progress = 120 }
        changes("blur") { view.findViewById<SeekBar>(R.id.customize_background_blur).progress = 10 }
        // Tab 1 holds the line colour, key set and interactive lists and tab 2 the text colour and
        // font lists; each pick clicks the second item.
        changes("line colour") { pick(1, R.id.line_color_recycler_view) }
        changes("key set") { pick(1, R.id.button_image_recycler_view) }
        changes("interactive set") { pick(1, R.id.interactive_recycler_view) }
        changes("transparency") { view.findViewById<SeekBar>(R.id.customize_button_transparency).progress = 100 }
        changes("text colour") { pick(2, R.id.text_color_recycler_view) }
        changes("font") { pick(2, R.id.font_recycler_view) }
        changes("size") { view.findViewById<SeekBar>(R.id.customize_font_size).progress = 90 }
    }

    /**
     * The application is swapped for PoiKeyHost only in this test.
     */
    @Test
    @Config(application = PoiKeyHost::class)
    fun withCallbackLauncherFiresItsCallbackOnceOnAPoiKeyHost() {
        val calls = mutableListOf<String>()
        // The callback launcher is called with request code 7, and every call of its callback is
        // appended to calls.
        val (activity, result) = createFromGallery { sdk.startCreateThemeFromGalleryActivityForResultWithCallback(main, 7, colors, colors) { calls += it } }
        closedWithThemeId(activity, result)
        sdk.executeThemeCreateEndedCallback("again")
        // The manual second call with "again" must not reach the callback: only "themeEdit" is
        // recorded, so the callback fired once during the flow and then stopped receiving calls.
        assertEquals(listOf("themeEdit"), calls)
    }

    @Test
    fun cancelledPickClosesTheScreen() {
        sdk.startCreateThemeFromGalleryActivity(main, colors, colors)
        val controller = Robolectric.buildActivity(com.zenvovan.keyboard.sdk.activity.CreateThemeFromGalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // nextStartedActivityForResult returns null once all recorded starts are taken, which ends
        // the sequence; because it drains them, each call sees only starts made since the last
        // call.
        fun picks() = generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }.filter { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }.toList()
        val pick = picks().single()
        // a re-created screen opens no second picker
        val activity = controller.recreate().get()
        assertEquals(0, picks().size)
        // The cancelled result is delivered to the re-created activity with the pick intent from
        // before re-creation, and the activity must then finish with RESULT_CANCELED.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun imageChangedInTheCropScreenStaysThereBackFromTheEditor() {
        val changed = File(context.cacheDir, "changed.png")
        // A 300x600 replacement image lets the test tell it apart from the first picture on the
        // crop screen.
        changed.outputStream().use { picture(300 to 600).compress(Bitmap.CompressFormat.PNG, 100, it) }
        lateinit var crop: EditImageFragment
        // crop is lateinit so the lambda can store the fragment for use after the editor opens;
        // the lambda changes the image through the change_image menu item and waits for
        // tempImagePath to move off the first file.
        val (activity, _) = editorFromGallery(crop = { activity ->
            crop = activity.supportFragmentManager.findFragmentById(R.id.container) as EditImageFragment
            val first = crop.tempImagePath
            crop.onOptionsItemSelected(RoboMenuItem(R.id.change_image))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(changed)))
            waitFor { crop.tempImagePath != first }
        })
        // Going back from the editor must show the same crop fragment with the replacement image,
        // not the first pick.
        activity.onBackPressed()
        val shown = { (crop.view?.findViewById<ImageView>(R.id.crop_image_view)?.drawable as BitmapDrawable?)?.bitmap }
        waitFor { shown() != null }
        assertEquals(300 to 600, shown()!!.width to shown()!!.height)
    }

    @Test
    fun editorOpensWithoutAnImage() {
        sdk.startCreateThemeFromGalleryActivity(main, colors, colors)
        val activity = started(com.zenvovan.keyboard.sdk.activity.CreateThemeFromGalleryActivity::class.java)
        // The editor is put in place directly with null arguments, skipping the pick and crop, and
        // must still reach the resumed state.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, CustomizeThemeFragment.newInstance(null, null)).commitNow()
        assertTrue(editor(activity).isResumed)
    }

    @Test
    fun galleryDecodeClosesEachStreamItOpens() {
        // close only records the call, and the supplier makes a new Stream for each open, so the
        // list holds one entry per open; the assertion expects three opens, all closed.
        class Stream(bytes: ByteArray) : ByteArrayInputStream(bytes) { var closed = false; override fun close() { closed = true } }
        val png = ByteArrayOutputStream().also { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://picked/image.png")
        val streams = mutableListOf<Stream>()
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { Stream(png).also { streams += it } }
        var decoded: Bitmap? = null
        // The decode reports through a callback, so the test waits until a bitmap arrives before
        // checking the streams.
        GalleryUtil.sharedInstance(context)!!.decodeDocumentBitmap(uri) { _, bitmap -> decoded = bitmap }
        waitFor { decoded != null }
        assertEquals(listOf(true, true, true), streams.map { it.closed })
    }

    @Test
    fun shareSendsTheCompositeWithSubjectAndChooserTitle() {
        // A chooser activity with an ACTION_CHOOSER filter is registered so the share intent
        // resolves in Robolectric's package manager.
        shadowOf(context.packageManager).apply {
            val chooser = ComponentName("android", "android.Chooser")
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val (activity, result) = createFromGallery()
        // The result dialog's positive button starts the share; the idle lets the posted launch
        // run.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, share.intent.action)
        assertEquals(context.getString(R.string.share_chooser_title), share.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the send intent, which carries the subject, text ending with the app's
        // package id, and a stream Uri from the provider authority named after the package.
        val send = share.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(context.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=${context.packageName}"))
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${context.packageName}.provider", stream.authority)
        // The shared Uri's last segment names a non-empty file in externalCacheDir, so the
        // composite image was written before the share started.
        assertTrue(File(activity.externalCacheDir, stream.lastPathSegment!!).length() > 0)

        // Returning from the share finishes the screen with RESULT_OK.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun updateThemeRewritesTheSavedTheme() {
        var added: CustomTheme? = null
        val theme = CustomTheme("theme1", Color.BLACK, Color.RED, null, 0, 0, 1, 100, true, 2, 255)
        val image = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
        // The theme is saved first through addCustomTheme, using a blank 320x200 bitmap for both
        // images, and the test waits for the async callback before opening the update screen.
        sdk.addCustomTheme(image, image, theme, object : CreateThemeCallback {
            override fun onComplete(success: Boolean, theme: CustomTheme?) { added = theme }
        })
        waitFor { added != null }
        sdk.startUpdateThemeActivity(main, colors, colors, sdk.getCustomTheme(added!!.id))
        val activity = started(com.zenvovan.keyboard.sdk.activity.UpdateThemeActivity::class.java)
        val fragment = editor(activity)
        fragment.requireView().findViewById<SeekBar>(R.id.customize_button_transparency).progress = 100
        fragment.requireView().findViewById<SeekBar>(R.id.customize_background_blur).progress = 10
        // No confirmation is asked when updating, and the same id comes back.
        assertEquals(added!!.id, closedWithThemeId(activity, pressCreate(fragment, confirm = false)))
        val saved = sdk.getCustomTheme(added!!.id)!!
        assertEquals(100, saved.transparency)
        assertEquals(10, saved.blur)
        // keyBackgroundSetId was not touched in the editor and must keep its saved value of 1.
        assertEquals(1, saved.keyBackgroundSetId)
        // The CUSTOM count stays at 1, so the update rewrote the theme instead of adding a second
        // one.
        assertEquals(1L, sdk.getNumCustomThemes(CustomTheme.Type.CUSTOM))
    }

    @Test
    fun presetThemeIsDownloadedEditedAndSavedAsPreset() {
        // The preset's background image points to a path under the example app's base URL, from
        // which the editor gets the image.
        val preset = CustomThemeUtil.convertFromPreset(PresetCustomTheme().apply {
            key = "preset_sakura"; textColor = "#FFFFFF"; lineColor = "#F0A0BE"
            backgroundImage = "${ExampleApplication.baseUrl}/themes/preset_sakura.png"
        })
        sdk.startUpdateThemeFromPresetActivity(main, colors, colors, preset)
        val activity = started(com.zenvovan.keyboard.sdk.activity.CreateThemeFromPresetActivity::class.java)
        // The preset path asks for confirmation and returns the preset's own id; the saved theme
        // keeps type PRESET_IMAGE and becomes the current theme.
        assertEquals(preset.id, closedWithThemeId(activity, pressCreate(editor(activity), confirm = true)))
        assertEquals(CustomTheme.Type.PRESET_IMAGE, sdk.getCustomTheme(preset.id)!!.type)
        assertEquals(preset.id, sdk.getCurrentCustomTheme()!!.id)
    }
}
