/*
 * Robolectric tests that build the example keyboard service, attach its input view to a bare
 * activity and check what the ad view shows, what it sends to the stub server and what the service
 * logs under its tag. logs() reads those log lines in order without the height changes, which
 * heights() pulls out on their own. Keys are tapped through tapKeys with integer pairs locating
 * them on the keyboard view, and waitFor polls until asynchronous loads have landed. Request
 * bodies are decrypted with the server's key and IV before their fields are read.
 */
package com.norbemex.sdk

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.norbemex.sdk.db.Animation
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.manipulator.StockKeywordsManipulator
import com.norbemex.sdk.net.PoikeyHTTPClient
import com.norbemex.sdk.view.ScrollTextView
import com.norbemex.sdk.view.SuggestIconView
import com.norbemex.sdk.util.CryptUtil
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleKeyboardService
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.sdk.InitializeParameter
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.background
import com.zenvovan.keyboard.sdk.settle
import com.zenvovan.keyboard.sdk.tapKeys
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.server.StubServer
import java.io.File
import java.nio.file.Files

/** The ad view of the example's keyboard: the ad when the keyboard shows, suggest ads for the text typed. */
@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    /**
     * Rebuilt by each setup call, so only tests that call setup may use it.
     */
    private lateinit var service: ExampleKeyboardService
    /**
     * Set by showKeyboard from the freshly created input view, so helpers that read it need
     * showKeyboard first.
     */
    private lateinit var adView: AdView


    /** Creates the example's keyboard, which sets the SDK up as the app [symbol], waiting for the last download, so that none outlives the test. */
    private fun setup(symbol: String = ExampleApplication.SYMBOL, token: String = ExampleApplication.TOKEN) {
        // The empty callback means the test does not wait on initialize itself; it waits on the
        // stored state below instead.
        KeyboardSDK.sharedInstance(app)!!.initialize(InitializeParameter(symbol, token, listOf(ExampleApplication.KEY, ExampleApplication.IV), ExampleApplication.HASH)) {}
        service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        // A refused token leads to no animation downloads, so that case waits for the token to be
        // stored instead of for animation id 4.
        if (token == "wrong_token") waitFor { DataManager.getInstance(app).adUserInfo.load()?.token == token }
        else waitFor { background { AppDatabaseSingleton.getInstance(app).animationDao().getMaxId() } == 4L }
    }

    /** Opens the example's keyboard in an activity and shows it. */
    private fun showKeyboard() {
        // The input view is set as the content of a throwaway activity so it has a window to lay
        // out in before onWindowShown runs.
        val input = service.onCreateInputView()
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        adView = input.findViewById(R.id.ad_view)
        service.onWindowShown()
    }

    /**
     * Every message logged under the service's tag, in the order logged.
     */
    private fun listened() = ShadowLog.getLogsForTag(ExampleKeyboardService.TAG).map { it.msg }

    private fun logs() = listened().filterNot { it.startsWith("onAdViewHeightChanged") }

    /**
     * A height message is the callback name, a space and the height, so substringAfter(' ') leaves
     * just the number to parse.
     */
    private fun heights() = listened().filter { it.startsWith("onAdViewHeightChanged") }.map { it.substringAfter(' ').toInt() }

    /** Binds an editor to the keyboard and starts the input. */
    private fun startInput() = EditText(app).also { editor ->
        (service.onCreateInputMethodInterface() as InputMethod)
            .bindInput(InputBinding(editor.onCreateInputConnection(EditorInfo()), null, 0, 0))
        // Binding comes first so the service already holds the editor's connection when input
        // starts, and taps then write into this EditText.
        service.onStartInputView(EditorInfo(), false)
    }

    /**
     * The keyboard view is looked up from the ad view's root view, since it is not inside the ad
     * view.
     */
    private fun tap(vararg keys: Pair<Int, Int>) = tapKeys(adView.rootView.findViewById(R.id.keyboard_view), *keys)

    /**
     * Decrypts every request on the path, oldest first, so tests can read fields of the last one.
     */
    private fun sent(path: String) = server.requests.filter { it.path == path }
        .map { JSONObject(String(CryptUtil.decrypt(it.body, server.key, server.iv)!!)) }

    /**
     * Keyword ids the request asked about, read from its ks array as Longs.
     */
    private fun ks(body: JSONObject) = body.getJSONArray("ks").let { a -> (0 until a.length()).map { a.getLong(it) } }

    private fun shown(text: String) = ArrayList<View>().also { adView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Depth-first list of this view and every descendant, the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Inline and reified so the filter can test for T at run time.
     */
    private inline fun <reified T : View> View.find(): List<T> = all().filterIsInstance<T>()

    @Test
    fun shownKeyboardLogsTheWindowAndShowsTheAdForItsKeywords() {
        // Counted before setup since the shared server keeps requests from earlier tests.
        val before = sent("/api/v2/idfv_log").size
        setup()
        showKeyboard()
        waitFor { logs().isNotEmpty() }

        // Exactly one callback, the loaded ad, and no failure.
        assertEquals(listOf("onAdLoaded Cafe Norbe / Latte half price today"), logs())
        assertEquals(before + 1, sent("/api/v2/idfv_log").size)
        // The ad request carries keyword ids 1 and 2 for this app.
        assertEquals(listOf(1L, 2L), ks(sent("/api/v3/ads").last()))
        assertTrue(shown("Cafe Norbe"))
        // The ad loads its /ad/imp/1 URL on the stub server in a web view; single() also requires
        // exactly one web view.
        assertEquals(server.baseUrl + "/ad/imp/1", shadowOf(adView.find<WebView>().single()).lastLoadedUrl)
        // a CPC ad: its keyword ids are stocked for retargeting
        assertEquals(listOf(1L, 2L), DataManager.getInstance(app).stockKeywords.random)
    }

    @Test
    fun noKeywordsFromTheLogAskWithTheStockedOnes() {
        // Stock id 2 is written before setup for an app whose own keywords are none, so the ad
        // request must fall back to it.
        StockKeywordsManipulator(app).apply { insert(listOf(2L)); writeAsync() }
        waitFor { app.filesDir.list()!!.contains("norbemex_stock_keywords") }
        setup("quiet_symbol", "quiet_token")
        // Waits for the stock to load, else the ad request could go out before the fallback ids
        // exist.
        waitFor { DataManager.getInstance(app).stockKeywords.random != null }
        showKeyboard()
        waitFor { logs().isNotEmpty() }

        assertEquals(listOf("onAdLoaded Hokkaido trip / Three days from 29,800 yen"), logs())
        assertEquals(listOf(2L), ks(sent("/api/v3/ads").last()))
        assertTrue(shown("Hokkaido trip"))
    }

    @Test
    fun emptyAnswerShowsNothingAndUnlocksTheNextRequest() {
        val before = sent("/api/v3/ads").size
        setup("quiet_symbol", "quiet_token")
        showKeyboard()
        waitFor { sent("/api/v3/ads").size == before + 1 }
        // A second showing must send a second request, so the empty first answer has not blocked
        // the next one.
        service.onWindowShown()
        waitFor { sent("/api/v3/ads").size == before + 2 }

        assertEquals(before + 2, sent("/api/v3/ads").size)
        assertEquals(emptyList<Long>(), ks(sent("/api/v3/ads").last()))
        assertEquals(emptyList<String>(), logs())
        // No leaf view of the ad view is visible, only containers.
        assertTrue(adView.find<View>().none { it !is ViewGroup && it.isShown })
    }

    @Test
    fun refusedRequestReportsTheFailure() {
        setup(token = "wrong_token")
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        // The failure carries status 401 from the refused request.
        assertEquals(listOf("onAdFailedToLoad 401"), logs())
    }

    @Test
    fun keywordsWithSpacesOrEmptyItemsAreAskedForAndAnAdThatDoesNotMapFails() {
        setup("untidy_symbol", "untidy_token")
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        // Untidy keywords still yield id 3 in the request, and an answer that cannot be mapped to
        // an ad fails with status 200.
        assertEquals(listOf(3L), ks(sent("/api/v3/ads").last()))
        assertEquals(listOf("onAdFailedToLoad 200"), logs())
    }

    @Test
    fun endedScrollStaysWhereItStopped() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val text = ScrollTextView(activity).apply { setDisplayPauseDuration(0) }
        activity.setContentView(text)
        text.setNextText("Latte half price today ".repeat(50))
        // After endScroll and pending work, the text's x must stay at the screen width.
        text.endScroll()
        settle()
        assertEquals(activity.resources.displayMetrics.widthPixels.toFloat(), text.x)
    }

    @Test
    fun typedTextShowsItsSuggestAdsAndATapTracksTheClick() {
        setup()
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        val editor = startInput()
        // One tap enters か, and the suggest list must then show at least one row.
        tap(2 to 0)
        val list = adView.find<RecyclerView>().single()
        waitFor { list.isShown && list.childCount > 0 }

        assertEquals("か", editor.text.toString())
        assertEquals(listOf(1L), ks(sent("/api/v3/suggest_ad").last()))
        // The suggest list replaces the ad: its word shows and the ad's title does not.
        assertTrue(shown("カフェラテ") && !shown("Cafe Norbe"))
        // Ids of saved suggest ads, queried with '%', which lists 11 and 12 once both are stored.
        val saved = { background { AppDatabaseSingleton.getInstance(app).suggestAdInfoDao().selectSuggestAds("%") }.map { it.id } }
        waitFor { saved().size == 2 }
        assertEquals(listOf(11L, 12L), saved())
        // A click opens a new web view, so the count before the click tells when it has appeared.
        val webViews = adView.find<WebView>().size
        list.getChildAt(0).performClick()
        waitFor { adView.find<WebView>().size > webViews }

        assertEquals("onClickSuggestWord カフェラテ", logs().last())
        // The newest web view loads the click URL of ad 11, the first row.
        assertEquals(server.baseUrl + "/ad/click/11?u=not_provided", shadowOf(adView.find<WebView>().last()).lastLoadedUrl)
    }

    /** The PoiKey calls the listener hears when the keyboard shows with the points info [key] and [device] stored (null: none). */
    private fun poikeyCalls(key: String?, device: String = "", points: StubServer = server, heard: Boolean = true): List<String> {
        // With a null key no points info is stored, so the keyboard shows without it.
        if (key != null) {
            AdManager.initPoikey(app, InitializePoikeyParameter.newBuilder().setParams(key, device, false).build())
            waitFor { DataManager.getInstance(app).poikeyInfo.load()?.key == key }
        }
        // Log and request counts are taken first so only this showing's calls and requests are
        // compared.
        val before = logs().size
        val asked = points.requests.size
        showKeyboard()
        val calls = { logs().drop(before).filter { it.startsWith("showPoikey") } }
        // Waits for an ad callback, then for a points call when one is expected; otherwise for at
        // least two more points-server requests, or for nothing more when no key is stored.
        waitFor { logs().drop(before).any { it.startsWith("onAd") } && if (heard) calls().isNotEmpty() else key == null || points.requests.size >= asked + 2 }
        return calls()
    }

    @Test
    fun storedPoikeyInfoHandsTheStartupEventToTheListener() {
        setup()
        val images = server.baseUrl + "/poikey/images/"
        // The two stored infos lead to different startup calls: the first to the gacha animation
        // with two image URLs and 7, the second to the modal with 8.
        assertEquals(listOf("showPoikeyGachaAnimation ${images}event_modal.png ${images}gacha_anim.png 7"), poikeyCalls("poikey_key", "device_1"))
        assertEquals(listOf("showPoikeyModal ${images}event_modal.png 8"), poikeyCalls("poikey_key_3", "device_3"))
    }

    @Test
    fun maintenanceShowsOnlyItsMessageAndARefusedOrMissingTokenNothing() {
        setup()
        // Counted so the no-key case can be shown to send no points requests at all.
        val before = server.requests.count { it.path.startsWith("/poikey/") }
        assertEquals(emptyList<String>(), poikeyCalls(null, heard = false))
        assertEquals(before, server.requests.count { it.path.startsWith("/poikey/") })
        // An unknown key still sends at least two points requests, yet no call reaches the
        // listener.
        assertEquals(emptyList<String>(), poikeyCalls("unknown_key", "device_1", heard = false))

        // A second stub server runs on a copy of the stub data whose maintenance file reports
        // maintenance, leaving the shared server's data untouched.
        val data = Files.createTempDirectory("points").toFile()
        File("stubs/data").copyRecursively(data)
        File(data, "points/maintenance.json").writeText("""{"android_maintenance_flg": true, "android_maintenance_message": "Back at 10:00"}""")
        val points = StubServer(ExampleApplication.KEY, ExampleApplication.IV, data).start()
        // The points client's static base URL points at it and is restored in finally, so later
        // tests reach the shared server again.
        PoikeyHTTPClient.baseURL = points.baseUrl + "/poikey/api"
        try {
            assertEquals(listOf("showPoikeyErrorModal Back at 10:00"), poikeyCalls("poikey_key", "device_1", points))
            // Under maintenance only the maintenance check is requested, and nothing follows it.
            assertEquals(listOf("/poikey/api/force_update_maintenance"), points.requests.map { it.path })
        } finally {
            PoikeyHTTPClient.baseURL = server.baseUrl + "/poikey/api"
            points.stop()
        }
    }

    @Test
    fun suggestStripShowsOneRowWhoseMarkOpensTheListAndAWordWithoutAdsGivesTheStripBack() {
        setup()
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        // Ad view heights are gathered at each stage and later compared in order with every height
        // the listener heard.
        val shownHeights = mutableListOf(adView.height)
        startInput()
        tap(2 to 0)
        val list = adView.find<RecyclerView>().single()
        val mark = adView.find<SuggestIconView>().single()
        waitFor { list.isShown && list.childCount > 0 }
        val row = list.getChildAt(0).height
        // か: two suggest ads, one row shown with the mark
        assertEquals(listOf(1, row, View.VISIBLE), listOf(list.childCount, list.height, mark.visibility))
        shownHeights += adView.height
        // The first tap on the mark expands the list to both rows; the second collapses it back to
        // one.
        mark.performClick()
        waitFor { list.childCount == 2 }
        assertEquals(2 * row, list.height)
        shownHeights += adView.height
        mark.performClick()
        waitFor { list.height == row }
        shownHeights += adView.height
        // The listener must have heard exactly these four heights, no more.
        assertEquals(shownHeights, heights())

        // ⌫, then ん: one suggest ad and no mark; then な: none, the ad is back
        tap(4 to 0, 3 to 3)
        waitFor { shown("ラーメン 大盛り") }
        assertEquals(View.GONE, mark.visibility)
        tap(2 to 1)
        waitFor { !list.isShown }
        // With no suggest ads the list hides, the ad returns, and the last height the listener
        // heard matches the ad view's current height.
        assertTrue(shown("Cafe Norbe"))
        assertEquals(adView.height, heights().last())
    }

    @Test
    fun typedKeywordShowsItsAnimationOverTheKeyboardUntilTheWindowHides() {
        setup()
        showKeyboard()
        startInput()
        // The animation layer is looked up from the root view, outside the ad view.
        val layer = adView.rootView.findViewById<ViewGroup>(R.id.keyboard_animation_layout)
        // Downloads of the animation's image, which must happen once.
        val images = { server.requests.count { it.path == "/themes/preset_sakura.png" } }
        // は and はは have no animation, ははは has one
        tap(3 to 1)
        // Pending work runs first so a late animation would already be in the layer.
        settle()
        assertEquals(0, layer.childCount)
        tap(3 to 1, 3 to 1)
        waitFor { (layer.getChildAt(0) as? ImageView)?.drawable != null }
        assertEquals(1, images())
        service.onWindowHidden()
        // Hiding the window clears the layer at once, with no wait.
        assertEquals(0, layer.childCount)
        // なな has one without image paths: nothing shows
        background { AppDatabaseSingleton.getInstance(app).animationDao().insert(Animation().apply { id = 9; keyword = "なな" }) }
        startInput()
        tap(2 to 1, 2 to 1)
        settle()
        assertEquals(0, layer.childCount)

        // With animations switched off, even the keyword that showed one before leaves the layer
        // empty.
        AdManager.setAnimationEnable(false)
        startInput()
        tap(3 to 1, 3 to 1, 3 to 1)
        settle()
        assertEquals(0, layer.childCount)
    }
}
