/*
 * Tests the example's keyboard service. It checks the input view's layers, key input reaching a
 * bound editor, the animation overlay, and the login bonus and lottery requests made when the
 * window is shown. Each test creates the service through Robolectric and edits the stored user row
 * directly to choose which reward is due. Requests are checked on the example server, filtered by
 * path and by the user id in their JSON body. Dialogs are read from the latest AlertDialog shown.
 */
package com.zenvovan.keyboard.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.RelativeLayout
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleKeyboardService
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.keyboard.stamp.StampPreviewDialog
import com.zenvovan.keyboard.sdk.keyboard.stamp.StampView
import com.zenvovan.keyboard.sdk.model.UserInfo
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class KeyboardBaseServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    private lateinit var db: DatabaseManager
    private lateinit var service: ExampleKeyboardService
    private val zone = TimeZone.getDefault()

    @Before
    fun startKeyboard() {
        db = DatabaseManager.sharedInstance(app)!!
        service = Robolectric.buildService(ExampleKeyboardService::class.java).create().get()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** A user [id] whose login bonus was last given at [bonus] and lottery at [lottery] ([given] that day). */
    private fun user(id: String, bonus: Long, lottery: Long = 0, given: Int = 0) {
        db.setUserId(id)
        // The UPDATE has no WHERE, so it writes every UserInfo row, not only the one for `id`.
        db.writableDatabase.execSQL("UPDATE UserInfo SET login_bonus_time = ?, lottery_time = ?, lottery_count = ?",
            arrayOf<Any>(bonus, lottery, given))
    }

    private fun shownDialog(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it as AlertDialog).message.toString() }

    /**
     * Keeps only the requests to `path` whose body holds this user id as its "u" field, so a
     * request made for another test's user is not counted.
     */
    private fun requests(path: String, user: String) =
        server.requests.filter { it.path == path && it.body.toString(Charsets.UTF_8).contains("\"u\":\"$user\"") }

    @Test
    fun inputViewHoldsTheLayersAndAKeyCommitsItsCharacter() {
        val view = service.onCreateInputView()
        assertTrue(view.findViewById<View>(R.id.keyboard_animation_layout) is RelativeLayout)
        assertTrue(view.findViewById<View>(R.id.stamp_view) is StampView)
        assertTrue(view.findViewById<View>(R.id.stamp_preview_dialog) is StampPreviewDialog)

        val editor = EditText(app)
        (service.onCreateInputMethodInterface() as InputMethod)
            .bindInput(InputBinding(editor.onCreateInputConnection(EditorInfo()), null, 0, 0))
        service.onStartInputView(EditorInfo(), false)
        // Column 1, row 0 is the あ key in the layout listed for tapKeys.
        tapKeys(view.findViewById(R.id.keyboard_view), 1 to 0)
        assertEquals("あ", editor.text.toString())
    }

    @Test
    fun animationViewCoversTheKeyboardUntilFinishedOrHidden() {
        val input = service.onCreateInputView()
        // Putting the view in an activity's window gives it a layout, so window positions and
        // heights can be measured.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(input)
        service.onStartInputView(EditorInfo(), false)
        val layout = input.findViewById<RelativeLayout>(R.id.keyboard_animation_layout)
        val frame = input.findViewById<View>(R.id.keyboard_frame)
        // The view's x and y in the window followed by its height, so one comparison covers both
        // place and size.
        val place = { v: View -> IntArray(2).also(v::getLocationInWindow).toList() + v.height }
        shadowOf(Looper.getMainLooper()).idle()
        val keyboard = place(input.findViewById(R.id.keyboard_view))
        // taller than the window
        val animation = View(app).apply { minimumHeight = 5000 }
        service.setAnimationView(animation)
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay layout holds the animation as its only child.
        assertEquals(listOf(animation), (0 until layout.childCount).map(layout::getChildAt))
        // The keyboard itself does not move when the animation is added.
        assertEquals(keyboard, place(input.findViewById(R.id.keyboard_view)))
        // The animation takes exactly the frame's position and height.
        assertEquals(place(frame), place(animation))
        service.finishAnimation()
        assertEquals(0, layout.childCount)
        service.setAnimationView(View(app))
        // Hiding the window removes a pending animation just as finishAnimation does.
        service.onWindowHidden()
        assertEquals(0, layout.childCount)
    }

    @Test
    fun loginBonusIsAskedAndItsPointsShown() {
        // A bonus time of 0 makes the login bonus due.
        user("bonus-user", bonus = 0)
        service.onWindowShown()
        waitFor { !db.userInfo!!.isLoginBonusTime }
        // the stand-in's first day in a row gives 10 points
        assertEquals("Login bonus!\n10 points", shownDialog())
        // Exactly one request is made per due bonus.
        assertEquals(1, requests("/api/login_bonus", "bonus-user").size)
    }

    @Test
    fun lotteryIsAskedWithTheStoredCount() {
        // With the bonus marked as given now, only the lottery is due.
        user("lottery-user", bonus = System.currentTimeMillis())
        service.onWindowShown()
        waitFor { !db.userInfo!!.isLotteryTime }
        val body = requests("/api/lottery", "lottery-user").single().body.toString(Charsets.UTF_8)
        // The body's "n" field is 3. After the draw, the stored count is one below
        // LOTTERY_COUNT_PER_DAY.
        assertTrue(body, body.contains("\"n\":3"))
        assertEquals(UserInfo.LOTTERY_COUNT_PER_DAY - 1, db.userInfo!!.lotteryCount)
        // the stand-in's draw for this user and number gives 3 points
        waitFor { shownDialog() != null }
        assertEquals("Lucky draw!\n3 points", shownDialog())
    }

    @Test
    fun noLotteryIsAskedWithNoCountLeft() {
        // a zone where it is now about noon, so that an hour ago is still today
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // The offset is 12 minus the current UTC hour. For example, at 20:00 UTC this gives GMT-8,
        // where it is 12:00. The offset always lies between GMT-11 and GMT+12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+d", 12 - utcHour)))
        // The last draw was one interval ago, so only the used-up daily count stops a new draw.
        val lastDraw = System.currentTimeMillis() - UserInfo.LOTTERY_INTERVAL
        user("spent-user", bonus = System.currentTimeMillis(), lottery = lastDraw, given = UserInfo.LOTTERY_COUNT_PER_DAY)
        service.onWindowShown()
        // Gives any request that was started time to reach the server before the check.
        settle()
        assertTrue(requests("/api/lottery", "spent-user").isEmpty())
        assertFalse(db.userInfo!!.isLotteryTime)
    }

    @Test
    fun bonusAlreadyGivenOnTheServerShowsNothingButMovesTheTime() {
        user("twice-user", bonus = 0)
        service.onWindowShown()
        waitFor { !db.userInfo!!.isLoginBonusTime }
        // Clears the first dialog so that any dialog found afterwards must come from the second
        // showing.
        ShadowAlertDialog.reset()
        // Makes the bonus due again locally, although the server has already given it to this
        // user.
        user("twice-user", bonus = 0)
        service.onWindowShown()
        waitFor { !db.userInfo!!.isLoginBonusTime }
        // Both showings send a request, and the second one leaves the bonus time moved but shows
        // no dialog.
        assertEquals(2, requests("/api/login_bonus", "twice-user").size)
        assertNull(shownDialog())
    }

    @Test
    fun failedRequestKeepsTheBonusTime() {
        // Re-initializing with a token the server refuses makes every bonus request fail.
        KeyboardSDK.sharedInstance(app)!!.initialize(InitializeParameter(ExampleApplication.SYMBOL, "wrong_token",
            listOf(ExampleApplication.KEY, ExampleApplication.IV), ExampleApplication.HASH)) {}
        user("refused-user", bonus = 0)
        service.onWindowShown()
        // the client tries 4 times
        waitFor { requests("/api/login_bonus", "refused-user").size == 4 }
        // Waits a little longer after the fourth request, so that a fifth attempt would be
        // counted.
        settle()
        assertEquals(4, requests("/api/login_bonus", "refused-user").size)
        assertTrue(db.userInfo!!.isLoginBonusTime)
        assertNull(shownDialog())
    }
}
