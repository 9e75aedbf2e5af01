/*
 * Robolectric tests of the stamp panel in the example keyboard service, run against the stub
 * server that ExampleApplication starts. openKeyboard launches the example app, waits until the
 * stamp config reports stamps as available, creates the service, puts its input view into a plain
 * activity so that it lays out and takes touches, and starts input in an editor that accepts PNG
 * and GIF. startInput replaces the service's editor info and input connection through reflection,
 * so committed collects every commitContent call. Tests open the panel by tapping the symbol key,
 * wait for lists and the preview with waitFor, then check the server's recorded requests, started
 * intents, toasts and files.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleKeyboardService
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.InitializeParameter
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.model.ImageData
import com.zenvovan.keyboard.sdk.settle
import com.zenvovan.keyboard.sdk.widget.GifImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stub.server.Response
import java.io.File
import kotlin.math.ceil

/**
 * Native graphics mode gives bitmaps real pixel data and sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StampViewTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    private lateinit var service: ExampleKeyboardService
    private lateinit var stampView: StampView
    private lateinit var keyboard: View
    private lateinit var preview: StampPreviewDialog
    /**
     * Every content item committed through the fake connection, in order.
     */
    private val committed = mutableListOf<InputContentInfo>()

    @Before
    fun openKeyboard() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Blocks until the stamp config has been fetched and reports stamps as available.
        waitFor { DatabaseManager.sharedInstance(app)!!.applicationInfo!!.isStampAvailable }
        service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        val input = service.onCreateInputView()
        // Attaching the view to an activity window lets it measure, lay out and receive touch
        // events.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        stampView = input.findViewById(R.id.stamp_view)
        keyboard = input.findViewById(R.id.keyboard_view)
        // Starting the input view resets the keyboard to kana mode, which puts 記号 at the top left,
        // where tapSymbolKey touches.
        service.onStartInputView(EditorInfo(), false)
        preview = input.findViewById(R.id.stamp_preview_dialog)
        // By default the editor accepts png and gif, so sending a stamp commits content instead of
        // sharing it.
        startInput("com.example.editor", "image/png", "image/gif")
    }

    /** The editor of [packageName] takes the focus, accepting content of [mimeTypes]. */
    private fun startInput(packageName: String, vararg mimeTypes: String) {
        val editorInfo = EditorInfo().also { it.packageName = packageName }
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf(*mimeTypes))
        // Only commitContent is overridden; it records the item and returns true, because add on a
        // list returns true.
        val connection = object : BaseInputConnection(stampView, false) {
            override fun commitContent(info: InputContentInfo, flags: Int, opts: Bundle?) = committed.add(info)
        }
        // Sets InputMethodService's private fields directly, so currentInputEditorInfo and
        // currentInputConnection return these objects; this depends on the platform's field names.
        for ((name, value) in listOf("mInputEditorInfo" to editorInfo, "mStartedInputConnection" to connection)) {
            InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        }
    }

    /** Taps the 記号 key, the top left one of the kana keyboard [view]. */
    private fun tapSymbolKey(view: View = keyboard) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up event at (1, 1) land on the top-left key.
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1f, 1f, 0))
        }
    }

    /** The stamp list page (with the launch tile first), once the recommend tabs are in and it holds [count] cells. */
    private fun listPage(count: Int = 15): RecyclerView {
        // Holds the matching page once it is found; it stays null until then.
        var list: RecyclerView? = null
        // Three tabs: the list tab plus the two recommends.
        waitFor { stampView.findViewById<TabLayout>(R.id.stamp_view_tab_layout).tabCount == 3 }
        waitFor {
            // ViewPager holds only some pages as child views, so each child is checked for a bound
            // list that is long enough and shows the launch tile at position 0.
            list = stampView.findViewById<ViewPager>(R.id.stamp_view_view_pager).let { pager -> (0 until pager.childCount).map { pager.getChildAt(it) } }
                .map { it.findViewById<RecyclerView>(R.id.stamp_list_recycler_view) }
                .firstOrNull { (it.adapter?.itemCount ?: 0) >= count && cell(it, 0, R.id.stamp_list_item_launch_image_view)?.isShown == true }
            list != null
        }
        return list!!
    }

    /**
     * Gives null when that position is not bound to a view holder or has no view with this id.
     */
    private fun cell(list: RecyclerView, position: Int, id: Int): View? =
        list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById(id)

    private fun openPreview(position: Int) {
        tapSymbolKey()
        val list = listPage()
        // The progress bar disappears once the thumbnail has loaded; the click goes to the
        // thumbnail's parent.
        waitFor { cell(list, position, R.id.stamp_list_item_progress_bar)!!.visibility == View.GONE }
        (cell(list, position, R.id.stamp_list_item_thumb_image_view)!!.parent as View).performClick()
        // The preview is settled either when send is enabled or when the reload button shows that
        // loading failed.
        waitFor { preview.findViewById<View>(R.id.stamp_preview_send_button).isEnabled || reloadShown() }
    }

    private fun reloadShown() = preview.findViewById<View>(R.id.stamp_preview_reload_button).visibility == View.VISIBLE

    /** The stamp server's URLs, with [recommends] or [get] in place of the config's. */
    private fun setStampUrls(recommends: String? = null, get: String? = null) {
        // The list URL is always kept; an argument left null keeps the config's own URL.
        val info = DatabaseManager.sharedInstance(app)!!.applicationInfo!!
        DatabaseManager.sharedInstance(app)!!.setStampInfo(info.stampListURL, recommends ?: info.stampRecommendsURL, get ?: info.stampGetURL)
    }

    @Test
    fun panelShowsTheFirstPageAndTheRecommendTabsAndPagesOnScroll() {
        tapSymbolKey()
        assertTrue(stampView.isShowing())
        val list = listPage()
        val tabs = stampView.findViewById<TabLayout>(R.id.stamp_view_tab_layout)
        // A tab's tag is either a Recommend, compared here by id, or a plain value such as "list".
        assertEquals(listOf("list", "r1", "r2"), (0 until 3).map { tabs.getTabAt(it)!!.tag.let { tag -> (tag as? Recommend)?.id ?: tag } })
        // launch tile, 10 stamps, an ad, 2 stamps and the row that asks for the next page
        assertEquals(15, list.adapter!!.itemCount)
        // Waits until the first stamp's thumbnail has been decoded.
        waitFor { (cell(list, 1, R.id.stamp_list_item_thumb_image_view) as GifImageView).drawable != null }
        // No second page is requested until the list scrolls to its last row, 14, the row that
        // asks for the next page.
        assertTrue(server.requests.none { it.query["page"] == "2" })
        list.scrollToPosition(14)
        waitFor { list.adapter!!.itemCount > 15 }
        assertTrue(server.requests.any { it.path == "/stamps.json" && it.query["page"] == "2" })
        // The panel has its own keyboard view, and tapping its symbol key closes the panel.
        tapSymbolKey(stampView.findViewById(R.id.stamp_view_keyboard_view))
        assertFalse(stampView.isShowing())
    }

    @Test
    fun recommendsThatAreNoJsonGiveTheReloadTabAndAThumbnailThatIsNoImageLeavesItsTabBlank() {
        server.route("/bad/text") { Response(200, "neither json nor an image") }
        server.route("/bad/recommends") { Response(200, "{\"result\":{},\"recommends\":[{\"id\":\"r9\",\"thumbnail\":\"${server.baseUrl}/bad/text\"}]}") }
        val tabs = stampView.findViewById<TabLayout>(R.id.stamp_view_tab_layout)
        // Round 1 gives plain text as the recommends, which yields a reload tab; round 2 gives
        // valid recommends whose thumbnail is text, and its tab r9 still appears. Two tabs means
        // the list tab plus one.
        for ((path, tag) in listOf("/bad/text" to "reload", "/bad/recommends" to "r9")) {
            setStampUrls(recommends = server.baseUrl + path)
            tapSymbolKey()
            waitFor { tabs.tabCount == 2 }
            // Lets the remaining loads finish before the tab tag is read.
            settle()
            assertEquals(tag, tabs.getTabAt(1)!!.tag.let { (it as? Recommend)?.id ?: it })
            // Hiding the panel makes the next tap reopen it and fetch the recommends again.
            stampView.hide()
        }
        // /bad/text is fetched once as the recommends and once as the thumbnail, so neither
        // failure is retried.
        assertEquals(2, server.requests.count { it.path == "/bad/text" })
    }

    @Test
    fun aStampWhoseDetailHasNoImageShowsTheReloadButtonAfterOneRequest() {
        // Every stamp detail path returns an empty JSON object.
        server.route("/bad/stamps/[0-9]+\\.json") { Response(200, "{}") }
        setStampUrls(get = server.baseUrl + "/bad/stamps/")
        openPreview(1)
        assertTrue(reloadShown())
        // The failed detail is requested exactly once, with no automatic retry.
        assertEquals(1, server.requests.count { it.path.startsWith("/bad/stamps/") })
    }

    @Test
    fun pagesAppendToAListWithoutTheLaunchTileAndTheRowAfterABannerStartsAtTheLeft() {
        // Built with false as the second argument, so no launch tile is added.
        val adapter = StampListAdapter(app, false)
        adapter.setAds(listOf(BannerAd(JSONObject())))
        adapter.addStamps(List(13) { Stamp(JSONObject().put("id", "$it")) }, false)
        // 12 stamps, the banner, a stamp
        assertEquals(14, adapter.itemCount)
        val layout = StampListLayoutManager(app).also { it.adapter = adapter }
        // Item 13, the stamp after the banner, has span index 0 in the landscape span count, so it
        // begins a new row.
        assertEquals(0, layout.spanSizeLookup.getSpanIndex(13, StampListLayoutManager.SPAN_LANDSCAPE_COUNT))
    }

    @Test
    fun landscapeUsesTheLandscapeSettingsUnlessThePortraitOnesAreChosen() {
        // The "+land" qualifier switches the resources to landscape.
        RuntimeEnvironment.setQualifiers("+land")
        val frame = app.resources.getDimension(R.dimen.input_frame_height)
        // The ratio preference is set to 50. When the portrait settings are chosen the full frame
        // height is used; otherwise half of it is used. For example, a 201 px frame gives
        // ceil(100.5) = 101.
        for ((portraitForLandscape, ratio) in listOf(true to 1.0, false to 0.5)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_landscape_keyboard_height_ratio_key", 50)
                .putBoolean("pref_use_portrait_keyboard_settings_for_landscape_key", portraitForLandscape).apply()
            assertEquals(ceil(frame * ratio).toInt(), StampKeyboardManager(app).keyboardHeight)
        }
    }

    @Test
    fun panelStaysClosedWhenTheStampFeatureIsOff() {
        // Null URLs turn the stamp feature off, so a tap shows the toast and does not open the
        // panel.
        DatabaseManager.sharedInstance(app)!!.setStampInfo(null, null, null)
        tapSymbolKey()
        assertEquals("現在スタンプ機能は利用できません", ShadowToast.getTextOfLatestToast())
        assertFalse(stampView.isShowing())
    }

    @Test
    fun adTilesShowTheServersAdsAndOpenTheirUrlAndTheLaunchTileAsksToOpenTheApp() {
        tapSymbolKey()
        val list = listPage()
        // Position 11 is the ad: it follows the launch tile and 10 stamps.
        waitFor { cell(list, 11, R.id.stamp_list_item_ad_tag_layout)!!.isShown }
        assertNotNull((cell(list, 11, R.id.stamp_list_item_thumb_image_view) as GifImageView).drawable)
        (cell(list, 11, R.id.stamp_list_item_thumb_image_view)!!.parent as View).performClick()
        // Activities that the service starts are recorded on the application's shadow.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.baseUrl + "/stamp-ads/click/1", intent.dataString)
        (cell(list, 0, R.id.stamp_list_item_launch_image_view)!!.parent as View).performClick()
        assertEquals("アプリを起動しますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun stampTapPreviewsAndSendCommitsToAnEditorThatTakesTheImage() {
        openPreview(1)
        assertEquals("© Stamp Studio 1", preview.findViewById<TextView>(R.id.copyright_text_view).text)
        assertNotNull(preview.findViewById<GifImageView>(R.id.stamp_preview_image_view).drawable)
        preview.findViewById<View>(R.id.stamp_preview_send_button).performClick()
        // single() fails unless exactly one item was committed.
        val info = committed.single()
        assertEquals("image/png", info.description.getMimeType(0))
        assertEquals(server.baseUrl + "/stamps/images/stamp_circle.png", info.linkUri.toString())
        // The committed image is also written to a temporary file under the cache directory, and
        // this file is deleted when the panel hides.
        val temp = File(app.cacheDir, "stamp/100.png")
        assertTrue(temp.exists())
        assertFalse(preview.isShowing())
        stampView.hide()
        assertFalse(temp.exists())
    }

    @Test
    fun sendSharesWithAnEditorThatDoesNotTakeImages() {
        val share = ComponentName("com.example.chat", "com.example.chat.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(share)
        shadowOf(app.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        startInput("com.example.chat")
        openPreview(2)
        preview.findViewById<View>(R.id.stamp_preview_send_button).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.example.chat", intent.`package`)
        assertEquals("image/gif", intent.type)
        assertEquals("content", (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!.scheme)
    }

    @Test
    fun saveEnqueuesTheDownloadWhenStorageIsPermittedAndShowsByTheSaveFlagAlone() {
        // Granted permissions and mounted storage let save go straight to DownloadManager without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        openPreview(1)
        preview.findViewById<View>(R.id.stamp_preview_save_button).performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(server.baseUrl + "/stamps/images/stamp_circle.png", shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals("スタンプ画像を保存しました", ShadowToast.getTextOfLatestToast())
        // a new input view reads the flags again
        for ((send, save) in listOf(true to false, false to true)) {
            // Each round initializes the SDK again with new flags; the save button in a fresh
            // input view follows only the save flag, whatever the send flag is.
            KeyboardSDK.sharedInstance(app)!!.initialize(InitializeParameter(ExampleApplication.SYMBOL, ExampleApplication.TOKEN,
                listOf(ExampleApplication.KEY, ExampleApplication.IV), ExampleApplication.HASH, isStampSendEnabled = send, isStampSaveEnabled = save)) {}
            val buttons = service.onCreateInputView()
            assertEquals(save, buttons.findViewById<View>(R.id.stamp_preview_save_button).visibility == View.VISIBLE)
        }
        // The SDK's manifest must also declare both storage permissions.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
    }

    @Test
    fun savedFileIsTheDownloadDestination() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val stamp = Stamp(JSONObject().put("image", server.baseUrl + "/stamps/images/stamp_circle.png"))
        // The fixture path is relative to the test's working directory.
        val file = FileManager.sharedInstance(app)!!.saveStampImage(stamp, ImageData(File("stubs/data/stamp/stamp_circle.png").readBytes()))
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The returned file must be the same path as the destination of the enqueued download.
        assertEquals(request.destination.path, file!!.path)
    }
}
