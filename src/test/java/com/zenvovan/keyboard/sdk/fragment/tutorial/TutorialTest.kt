/*
 * Robolectric tests of the SDK's tutorial flow, launched from the example app's MainActivity: the
 * terms page, agreeing to the terms, the enable-keyboard step with its round trip to system
 * settings, and the shortcut straight to first settings. The host is built before each test, and
 * openTutorial takes the intent that startTutorialActivity recorded on it and builds
 * TutorialActivity from that intent, so page is only valid after openTutorial. Keyboard state is
 * faked through Robolectric's InputMethodManager shadow and Settings.Secure, and the agreement is
 * faked through KeyboardPreferences_. The tests idle the main looper before each check so that
 * posted work and delayed page switches run.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.FirstSettingsActivity
import com.zenvovan.keyboard.sdk.activity.TutorialActivity
import com.zenvovan.keyboard.sdk.fragment.settings.FirstSettingsFragment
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
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var host: MainActivity
    private lateinit var tutorial: TutorialActivity
    /**
     * Looked up again on each read, so after idling it returns whichever fragment has replaced the
     * previous one in the container.
     */
    private val page get() = tutorial.supportFragmentManager.findFragmentById(R.id.container)

    @Before
    fun startExample() {
        host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * idleFor runs the main-looper tasks due within the given time; the default of 0 runs only the
     * tasks due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openTutorial() {
        KeyboardSDK.sharedInstance(host)!!.startTutorialActivity(host)
        // nextStartedActivity removes the recorded intent from the host's queue, so each started
        // activity can be taken only once.
        tutorial = Robolectric.buildActivity(TutorialActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Robolectric's input method manager: the example's keyboard enabled and, if [select], current. */
    private fun enableKeyboard(select: Boolean) {
        // The id of this InputMethodInfo is built from the package and service names; it is the
        // value stored as the default input method when select is true.
        val ime = InputMethodInfo(context.packageName, "com.zenvovan.keyboard.example.ExampleKeyboardService", "Example", null)
        val imm = shadowOf(context.getSystemService(InputMethodManager::class.java))
        imm.setInputMethodInfoList(listOf(ime))
        imm.setEnabledInputMethodInfoList(listOf(ime))
        // Without select, the keyboard is enabled but is not the current one.
        if (select) Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime.id)
    }

    /** Opens the tutorial past the terms and taps the safety dialog's button; returns the settings request. */
    private fun requestEnable(): ShadowActivity.IntentForResult {
        // Storing the agreement first makes the tutorial open past the terms page.
        KeyboardPreferences_(context).edit().isTermOfUseAgreed().put(true).apply()
        openTutorial()
        idle(1)
        // The dialog is found by its class name as a tag in the page's child fragment manager; the
        // cast fails if the dialog did not appear within the idled second.
        val dialog = page!!.childFragmentManager.findFragmentByTag(TutorialDialogFragment::class.java.name) as TutorialDialogFragment
        dialog.dialog!!.findViewById<View>(R.id.button).performClick()
        // The request is removed from the queue here, so the caller can answer it later with
        // receiveResult.
        return shadowOf(tutorial).nextStartedActivityForResult
    }

    @Test
    fun termsPageShowsBothLinks() {
        openTutorial()
        assertTrue(page is TutorialOptInFragment)
        val body = tutorial.findViewById<TextView>(R.id.text_term_body).text as Spanned
        val pages = ExampleApplication.baseUrl + "/sdk/pages/"
        // The spans must appear in this order: the terms link before the privacy link.
        assertEquals(listOf(pages + "terms.html", pages + "privacy.html"),
            body.getSpans(0, body.length, URLSpan::class.java).map { it.url })
    }

    @Test
    fun agreeStoresTheAgreementAndOpensTheActivationPage() {
        openTutorial()
        tutorial.findViewById<View>(R.id.agree_button).performClick()
        idle()
        assertTrue(KeyboardSDK.sharedInstance(context)!!.isTermOfUseAgreed())
        assertTrue(page is TutorialActivateKeyboardFragment)
    }

    @Test
    fun enabledAndSelectedKeyboardMovesOnToFirstSettings() {
        val request = requestEnable()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, request.intent.action)
        enableKeyboard(select = true)
        // RESULT_OK arrives after the keyboard has been enabled and selected; after 3 seconds of
        // idling the page must be FirstSettingsFragment.
        shadowOf(tutorial).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle(3)
        assertTrue(page is FirstSettingsFragment)
    }

    @Test
    fun keyboardLeftDisabledKeepsTheEnableStep() {
        val request = requestEnable()
        // The result is cancelled and no keyboard is enabled, so the enable step stays: activate
        // stays on and select stays off.
        shadowOf(tutorial).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle(3)
        assertTrue(page is TutorialActivateKeyboardFragment)
        assertTrue(tutorial.findViewById<View>(R.id.activate_button).isEnabled)
        assertFalse(tutorial.findViewById<View>(R.id.select_button).isEnabled)
    }

    @Test
    fun agreedAndSelectedOpensFirstSettingsDirectly() {
        KeyboardPreferences_(context).edit().isTermOfUseAgreed().put(true).apply()
        enableKeyboard(select = true)
        KeyboardSDK.sharedInstance(host)!!.startTutorialActivity(host)
        // No TutorialActivity is built: the host's next started activity is already
        // FirstSettingsActivity.
        assertEquals(FirstSettingsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
