package com.norbemex.sdk

import com.zenvovan.keyboard.sdk.clearAdSdk
import com.zenvovan.keyboard.sdk.clearInstances
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.manipulator.StockKeywordsManipulator
import com.norbemex.sdk.util.CryptUtil
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleKeyboardService
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.sdk.InitializeParameter
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The ad view of the example's keyboard: the ad when the keyboard shows, suggest ads for the text typed. */
@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    private lateinit var service: ExampleKeyboardService
    private lateinit var adView: AdView

    @Before
    fun resetSingletons() {
        // the singletons outlive a test's application and files
        clearInstances(KeyboardSDK::class.java, DatabaseManager::class.java)
        clearAdSdk()
    }

    /** Sets the SDK up in the keyboard as the app [symbol], waiting for the last download, so that none outlives the test. */
    private fun setup(symbol: String = ExampleApplication.SYMBOL, token: String = ExampleApplication.TOKEN) {
        val sdk = KeyboardSDK.sharedInstance(app)!!
        sdk.initialize(InitializeParameter(symbol, token, listOf(ExampleApplication.KEY, ExampleApplication.IV), ExampleApplication.HASH)) {}
        sdk.setupInService()
        if (token == "wrong_token") waitFor { DataManager.getInstance(app).adUserInfo.load()?.token == token }
        else waitFor { background { AppDatabaseSingleton.getInstance(app).animationDao().getMaxId() } == 2L }
    }

    /** Opens the example's keyboard in an activity and shows it. */
    private fun showKeyboard() {
        service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
        val input = service.onCreateInputView()
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        adView = input.findViewById(R.id.ad_view)
        service.onWindowShown()
    }

    private fun <T> background(block: () -> T): T {
        var result: T? = null
        Thread { result = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun logs() = ShadowLog.getLogsForTag(ExampleKeyboardService.TAG).map { it.msg }

    private fun sent(path: String) = server.requests.filter { it.path == path }
        .map { JSONObject(String(CryptUtil.decrypt(it.body, server.key, server.iv)!!)) }

    private fun ks(body: JSONObject) = body.getJSONArray("ks").let { a -> (0 until a.length()).map { a.getLong(it) } }

    private fun shown(text: String) = ArrayList<View>().also { adView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private inline fun <reified T : View> View.find(): List<T> = all().filterIsInstance<T>()

    @Test
    fun shownKeyboardLogsTheWindowAndShowsTheAdForItsKeywords() {
        val before = sent("/api/v2/idfv_log").size
        setup()
        showKeyboard()
        waitFor { logs().isNotEmpty() }

        assertEquals(listOf("onAdLoaded Cafe Norbe / Latte half price today"), logs())
        assertEquals(before + 1, sent("/api/v2/idfv_log").size)
        assertEquals(listOf(1L, 2L), ks(sent("/api/v3/ads").last()))
        assertTrue(shown("Cafe Norbe"))
        assertEquals(server.baseUrl + "/ad/imp/1", shadowOf(adView.find<WebView>().single()).lastLoadedUrl)
        // a CPC ad: its keyword ids are stocked for retargeting
        assertEquals(listOf(1L, 2L), DataManager.getInstance(app).stockKeywords.random)
    }

    @Test
    fun noKeywordsFromTheLogAskWithTheStockedOnes() {
        StockKeywordsManipulator(app).apply { insert(listOf(2L)); writeAsync() }
        waitFor { app.filesDir.list()!!.any { it.contains("stock") } }
        setup("quiet_symbol", "quiet_token")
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
        service.onWindowShown()
        waitFor { sent("/api/v3/ads").size == before + 2 }

        assertEquals(before + 2, sent("/api/v3/ads").size)
        assertEquals(emptyList<Long>(), ks(sent("/api/v3/ads").last()))
        assertEquals(emptyList<String>(), logs())
        assertTrue(adView.find<View>().none { it !is ViewGroup && it.isShown })
    }

    @Test
    fun refusedRequestReportsTheFailure() {
        setup(token = "wrong_token")
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        assertEquals(listOf("onAdFailedToLoad 401"), logs())
    }

    @Test
    fun typedTextShowsItsSuggestAdsAndATapTracksTheClick() {
        setup()
        showKeyboard()
        waitFor { logs().isNotEmpty() }
        val editor = EditText(app)
        (service.onCreateInputMethodInterface() as InputMethod)
            .bindInput(InputBinding(editor.onCreateInputConnection(EditorInfo()), null, 0, 0))
        service.onStartInputView(EditorInfo(), false)
        // the kana keyboard's top row: 記号 あ か さ ⌫
        val keyboard = adView.rootView.findViewById<View>(R.id.keyboard_view)
        val x = app.resources.displayMetrics.widthPixels * 5f / 10
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            keyboard.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, keyboard.layoutParams.height / 8f, 0))
        }
        val list = adView.find<RecyclerView>().single()
        waitFor { list.isShown && list.childCount > 0 }

        assertEquals("か", editor.text.toString())
        assertEquals(listOf(1L), ks(sent("/api/v3/suggest_ad").last()))
        assertTrue(shown("カフェラテ") && shown("カフェラテ レシピ") && !shown("Cafe Norbe"))
        val saved = { background { AppDatabaseSingleton.getInstance(app).suggestAdInfoDao().selectSuggestAds("%") }.map { it.id } }
        waitFor { saved().size == 2 }
        assertEquals(listOf(11L, 12L), saved())
        val webViews = adView.find<WebView>().size
        list.getChildAt(0).performClick()
        waitFor { adView.find<WebView>().size > webViews }

        assertEquals("onClickSuggestWord カフェラテ", logs().last())
        assertEquals(server.baseUrl + "/ad/click/11?u=not_provided", shadowOf(adView.find<WebView>().last()).lastLoadedUrl)
    }
}
