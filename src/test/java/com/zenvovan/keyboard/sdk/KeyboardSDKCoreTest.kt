/*
 * Tests KeyboardSDK's core calls against the example's server: initialization, the user id and
 * terms flag, notices, the first-activation reward, the login bonus time and action logging. Each
 * test starts the example's MainActivity first, which initializes the SDK, so later initialize
 * calls run on an SDK that is already set up. Callback results are turned into short strings and
 * waited for, so one assertEquals covers both which callback ran and its values.
 */
package com.zenvovan.keyboard.sdk

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.callback.CheckNewNoticeCallback
import com.zenvovan.keyboard.sdk.callback.FirstKeyboardActivateCallback
import com.zenvovan.keyboard.sdk.pref.KeyboardPreferences_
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

@RunWith(RobolectricTestRunner::class)
class KeyboardSDKCoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    private lateinit var sdk: KeyboardSDK

    @Before
    fun startExample() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        sdk = KeyboardSDK.sharedInstance(context)!!
    }

    /**
     * Builds init parameters from the example's constants, with only the token changing and a
     * fixed terms URL.
     */
    private fun parameter(token: String) = InitializeParameter(ExampleApplication.SYMBOL, token,
        listOf(ExampleApplication.KEY, ExampleApplication.IV), ExampleApplication.HASH, termOfUseURL = "terms")

    @Test
    fun initializeStoresParametersAndRunsTheTransactionOnlyFirst() {
        // The example's own start-up logged its first-launch event before the test body ran.
        val events = FirebaseAnalytics.getInstance(context).events.map { it.first }
        assertTrue("example_first_launch" in events)
        var ran = false
        // Re-initializing stores the new parameters, but the transaction block is not run again.
        sdk.initialize(parameter("other_token")) { ran = true }
        assertFalse(ran)
        val adInfo = sdk.databaseManager!!.adInfo!!
        assertEquals("other_token", adInfo.token)
        assertEquals("terms", adInfo.termOfUseURL)
    }

    @Test
    fun userIdAndTerms() {
        sdk.setUserId("user1")
        assertEquals("user1", sdk.databaseManager!!.userInfo!!.userId)
        sdk.deleteUserId()
        assertFalse(sdk.databaseManager!!.userInfo!!.isLogin)
        assertFalse(sdk.isTermOfUseAgreed())
        KeyboardPreferences_(context).edit().isTermOfUseAgreed().put(true).apply()
        assertTrue(sdk.isTermOfUseAgreed())
    }

    /**
     * Reduces the notice answer to "<hasNewNotice> <url>" or "failure".
     */
    private fun checkNotice(): String? {
        var result: String? = null
        sdk.checkNewNotice(object : CheckNewNoticeCallback {
            override fun onSuccess(hasNewNotice: Boolean, newNoticeURL: String) {
                result = "$hasNewNotice $newNoticeURL"
            }

            override fun onFailure() {
                result = "failure"
            }
        })
        waitFor { result != null }
        return result
    }

    @Test
    fun checkNewNoticeStoresTheNoticeUntilRead() {
        assertEquals("true ${server.baseUrl}/sdk/pages/notice.html", checkNotice())
        assertEquals("${server.baseUrl}/sdk/pages/notices.html", sdk.getNoticeListURL())
        sdk.readNewNotice()
        assertFalse(sdk.hasNewNotice())
        // Once the notice has been read, the same URL is reported with hasNewNotice false.
        assertEquals("false ${server.baseUrl}/sdk/pages/notice.html", checkNotice())
    }

    @Test
    fun configOfAnUnknownAppFails() {
        // With a token the server refuses, the next notice check fails.
        sdk.initialize(parameter("wrong_token")) {}
        assertEquals("failure", checkNotice())
    }

    /**
     * Maps each of the five callbacks to a distinct string, so the test sees which branch
     * answered.
     */
    private fun checkActivate(): String? {
        var result: String? = null
        sdk.checkFirstKeyboardActivate(object : FirstKeyboardActivateCallback {
            override fun onSuccess(point: Int) { result = "success $point" }
            override fun onNotActivated() { result = "not activated" }
            override fun onNotLogin() { result = "not login" }
            override fun onAlreadyDone() { result = "already done" }
            override fun onFailure() { result = "failure" }
        })
        waitFor { result != null }
        return result
    }

    @Test
    fun firstKeyboardActivateRewardsOnceTheKeyboardIsOn() {
        // The quotes in the id have to survive the request body.
        sdk.setUserId("user \"2\"")
        // The example keyboard is not enabled yet, so there is no reward.
        assertEquals("not activated", checkActivate())
        val ime = InputMethodInfo(context.packageName, "ExampleKeyboardService", "Example", null)
        val imm = shadowOf(context.getSystemService(InputMethodManager::class.java))
        // Registering the example service as installed, enabled and default is what makes it count
        // as activated.
        imm.setInputMethodInfoList(listOf(ime))
        imm.setEnabledInputMethodInfoList(listOf(ime))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime.id)
        // The first check gives 100 points; the next reports already done without a second
        // request.
        assertEquals("success 100", checkActivate())
        assertEquals("already done", checkActivate())
        assertEquals(1, server.requests.count { it.path == "/api/first_activate_keyboard" })
    }

    @Test
    fun loginBonusIsGotOncePerDay() {
        sdk.setUserId("user3")
        assertFalse(sdk.didGetLoginBonus())
        // Recording the bonus time is enough for didGetLoginBonus to become true.
        sdk.databaseManager!!.updateLoginBonusTime()
        assertTrue(sdk.didGetLoginBonus())
    }

    @Test
    fun actionLogReachesAnalytics() {
        sdk.actionLog("main_setting_start")
        assertEquals("main_setting_start", FirebaseAnalytics.getInstance(context).events.last().first)
    }
}
