/*
 * Robolectric tests that drive AdManager against the example app's stub server and check what
 * lands in DataManager's stores, the keyword and animation databases and the server's request log.
 * Setup and downloads run asynchronously, so tests block on waitFor until a stored value or
 * request appears, and call settle before asserting that something did not happen. The server and
 * the SDK's static state outlive each test, so some checks count requests taken before the action
 * rather than totals.
 */
package com.norbemex.sdk

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.db.SuggestKeyword
import com.norbemex.sdk.manipulator.StockKeywordsManipulator
import com.norbemex.sdk.util.CryptUtil
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.sdk.background
import com.zenvovan.keyboard.sdk.settle
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

/** AdManager as KeyboardSDK.setupInActivity/setupInService, actionLog and the settings call it. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests need ExampleApplication.server to be set; the non-null assertion fails at once
     * otherwise.
     */
    private val server get() = ExampleApplication.server!!


    /**
     * The token defaults to the example app's valid one; passing another lets a test take the
     * refused-app path.
     */
    private fun parameter(token: String = ExampleApplication.TOKEN) = InitializeParameter.newBuilder()
        .setSymbolAndToken(ExampleApplication.SYMBOL, token).setDebug(true)
        .setKeys(ExampleApplication.KEY, ExampleApplication.IV, ExampleApplication.HASH).build()

    /**
     * Highest animation id in the main database, used as the signal that the animation downloads
     * are done.
     */
    private fun animationMaxId() = background { AppDatabaseSingleton.getInstance(context).animationDao().getMaxId() }

    /** Sets up and waits for the last download, so that none outlives the test. */
    private fun setupInActivity() {
        AdManager.setupInActivity(context, parameter())
        waitFor { animationMaxId() == 4L }
    }

    /**
     * findByHash is queried with this digest of the UTF-8 bytes, so the stored keyword must be
     * keyed by the same hash.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())

    @Test
    fun setupInActivityStoresTheConfigAndFillsTheStores() {
        setupInActivity()

        val info = DataManager.getInstance(context).adUserInfo.load()!!
        assertEquals(ExampleApplication.SYMBOL, info.symbol)
        assertEquals(7, info.adRetentionDay)
        assertTrue(info.adMobId.isNotEmpty())
        val keywordDb = AppDatabaseSingleton.getKeywordInstance(context)!!
        // The keyword stored for this text has id 2; single() also fails the test if more than one
        // row matches.
        assertEquals(2L, background { keywordDb.keywordDao().findByHash(listOf(md5("旅行")), 5) }.single().id)
        assertEquals(4L, background { keywordDb.suggestKeywordDao().getMaxId() })
        val found = background { keywordDb.suggestKeywordDao().findIdsByNormalizedKeywordForward("hotel", emptyList()) }
        assertEquals(listOf(4L), found)
        // a keyword sent again under its id replaces the stored one
        background { keywordDb.suggestKeywordDao().insert(SuggestKeyword(4, "Hotel Osaka", "hotel osaka")) }
        assertEquals(listOf(4L), background { keywordDb.suggestKeywordDao().findIdsByKeywordForward("Hotel Osaka") })
        // Preset 0 resolving to animation 3 shows the animation store was filled by the same
        // setup.
        assertEquals(3L, background { AppDatabaseSingleton.getInstance(context).animationDao().findPreset(0) }.single().id)
    }

    @Test
    fun setupInServiceAlsoLoadsTheStockKeywords() {
        // Seeds the stock keyword file first so setupInService has ids on disk to load.
        StockKeywordsManipulator(context).apply { insert(listOf(5L, 6L)); writeAsync() }
        // The write is asynchronous, so the test waits for the file before setup reads it.
        waitFor { context.filesDir.list()!!.contains("norbemex_stock_keywords") }

        AdManager.setupInService(context, parameter())
        // loaded into the instance the ad view inserts into and writes
        val stock = DataManager.getInstance(context).stockKeywords
        // Loading is asynchronous too; afterwards both seeded ids must come back in insertion
        // order.
        waitFor { stock.random != null }
        assertEquals(listOf(5L, 6L), stock.random)
        // Waits for the animation downloads as well so none run on into the next test.
        waitFor { animationMaxId() == 4L }
    }

    @Test
    fun trackActionReachesTheActionLog() {
        setupInActivity()
        AdManager.trackAction("theme_create")
        // Waiting on any matching request and then taking the last one tolerates action logs left
        // on the shared server by earlier tests.
        waitFor { server.requests.any { it.path == "/api/v3/action_log" } }

        val request = server.requests.last { it.path == "/api/v3/action_log" }
        // Bodies are encrypted with the server's key and IV; once decrypted, the action name sits
        // under a and the hash under m.
        val body = JSONObject(String(CryptUtil.decrypt(request.body, server.key, server.iv)!!))
        assertEquals("theme_create", body.getString("a"))
        assertEquals(ExampleApplication.HASH, body.getString("m"))
    }

    @Test
    fun presetCustomThemesComeAsGenres() {
        setupInActivity()
        var genres: String? = null
        AdManager.getPresetCustomThemesFromServer(object : AdManager.GetPresetCustomThemeCallback {
            override fun onComplete(success: Boolean, result: String?) {
                // Only a successful answer is recorded, so on a failure the wait below keeps
                // waiting.
                if (success) genres = result
            }
        })
        waitFor { genres != null }

        // The result is a JSON array of genres, each with a name under n and its themes under ts,
        // each theme keyed by k.
        val tree = ObjectMapper().readTree(genres)
        assertEquals("季節", tree[0]["n"].asText())
        assertEquals("preset_sakura", tree[0]["ts"][0]["k"].asText())
    }

    @Test
    fun animationSwitchOffStopsTheAnimationDownload() {
        val before = server.requests.size
        AdManager.setupInActivity(context, parameter())
        // Called straight after setup starts, so the switch must be seen before any animation
        // request would go out.
        AdManager.setAnimationEnable(false)
        assertFalse(AdManager.getAnimationEnable())
        // With animations off there is no animation id to wait for, so the test waits for the
        // suggest keyword download instead, then settles.
        waitFor { AppDatabaseSingleton.getKeywordInstance(context)?.let { db -> background { db.suggestKeywordDao().getMaxId() } } == 4L }
        settle()

        assertEquals(0L, animationMaxId())
        // Only requests after the count taken before setup are checked, so earlier tests'
        // animation downloads do not count.
        assertTrue(server.requests.drop(before).none { it.path == "/api/animation" })
    }

    @Test
    fun initPoikeyStoresThePointsInfo() {
        AdManager.initPoikey(context, InitializePoikeyParameter.newBuilder().setParams("poikey_key", "device_1", false).build())
        // Stored asynchronously; the device id read back must be the one passed in.
        waitFor { DataManager.getInstance(context).poikeyInfo.load() != null }
        assertEquals("device_1", DataManager.getInstance(context).poikeyInfo.load()!!.deviceId)
    }

    @Test
    fun unknownAppGetsNoConfigAndNoDownloads() {
        AdManager.setupInActivity(context, parameter(token = "wrong"))
        // A wrong token still sends the config request; the test waits for it and settles so
        // follow-up work has run.
        waitFor { server.requests.any { it.path == "/api/v2/config" } }
        settle()

        // User info is stored but keeps a retention of 0, and no keyword database is created.
        assertEquals(0, DataManager.getInstance(context).adUserInfo.load()!!.adRetentionDay)
        assertNull(AppDatabaseSingleton.getKeywordInstance(context))
    }

    @Test
    fun presetCustomThemesBeforeSetupFailAtOnce() {
        var answer: Pair<Boolean, String?>? = null
        AdManager.getPresetCustomThemesFromServer(object : AdManager.GetPresetCustomThemeCallback {
            override fun onComplete(success: Boolean, result: String?) {
                answer = success to result
            }
        })
        // No wait precedes the check, so the callback must already have run with failure and a
        // null result.
        assertEquals(false to null, answer)
    }
}
