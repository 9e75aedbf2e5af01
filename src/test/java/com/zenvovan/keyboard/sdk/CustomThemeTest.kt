/*
 * Tests custom keyboard themes through KeyboardSDK: adding, listing, counting, making current,
 * updating, loading images, removing, and presets built locally or fetched from the example
 * server. Every test starts the example's MainActivity, which sets up the SDK, and then uses the
 * shared instance. The SDK answers through callbacks, so the `create`, `update` and `load` helpers
 * store the callback's result and idle until it arrives. Stored files are checked in the theme's
 * folder, named by its id under the SDK's shared path.
 */
package com.zenvovan.keyboard.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.callback.LoadImageCallback
import com.zenvovan.keyboard.sdk.callback.UpdateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.CustomThemeGenre
import com.zenvovan.keyboard.sdk.model.PresetCustomTheme
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets bitmaps keep real pixels, so getPixel on a loaded image returns the
 * colour it was filled with.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomThemeTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApplication.server!!
    private lateinit var sdk: KeyboardSDK

    @Before
    fun startExample() {
        // Setting up the example's activity initializes the SDK, so sharedInstance returns
        // non-null afterwards.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        sdk = KeyboardSDK.sharedInstance(context)!!
    }

    /**
     * A solid bitmap of one colour. Any pixel, such as (0, 0), identifies which stored image a
     * load returned.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Turns a CreateThemeCallback answer into a return value: the pair is success and the theme,
     * and the helper blocks until onComplete has run.
     */
    private fun create(call: (CreateThemeCallback) -> Unit): Pair<Boolean, CustomTheme?> {
        var result: Pair<Boolean, CustomTheme?>? = null
        call(object : CreateThemeCallback {
            override fun onComplete(success: Boolean, theme: CustomTheme?) { result = success to theme }
        })
        waitFor { result != null }
        return result!!
    }

    private fun update(call: (UpdateThemeCallback) -> Unit): Pair<Boolean, CustomTheme?> {
        var result: Pair<Boolean, CustomTheme?>? = null
        call(object : UpdateThemeCallback {
            override fun onComplete(success: Boolean, theme: CustomTheme?) { result = success to theme }
        })
        waitFor { result != null }
        return result!!
    }

    /**
     * Keeps only the image; the success flag is dropped, so a failed load shows up as null.
     */
    private fun load(call: (LoadImageCallback) -> Unit): Bitmap? {
        var result: Pair<Boolean, Bitmap?>? = null
        call(object : LoadImageCallback {
            override fun onLoadImage(success: Boolean, image: Bitmap?) { result = success to image }
        })
        waitFor { result != null }
        return result!!.second
    }

    private fun dir(theme: CustomTheme) = File(sdk.getSharedPath(), theme.id!!)

    @Test
    fun addedThemesAreListedCountedAndMadeCurrent() {
        // The two numbers are the margins: 3 is read back as leftMargin further down.
        val (success, red) = create { sdk.addCustomTheme(bitmap(Color.RED), 3, 4, "red", it) }
        assertTrue(success)
        assertTrue(File(dir(red!!), "image").exists() && File(dir(red), "thumbnail").exists())
        // In this overload, the second of the three colours (WHITE) is the one read back as
        // textColor.
        val blue = create { sdk.addCustomTheme(bitmap(Color.BLUE), Color.GRAY, Color.WHITE, Color.BLACK, "blue", it) }.second!!
        // A preset theme is stored with the PRESET_IMAGE type, so it is neither listed nor counted
        // among the CUSTOM themes.
        val preset = create { sdk.addPresetTheme(bitmap(Color.GREEN), 0, 0, "green", it) }.second!!

        // The default order is the order of creation, and DESCENDING reverses it.
        assertEquals(listOf(red.id, blue.id), sdk.getCustomThemeList(CustomTheme.Type.CUSTOM).map { it.id })
        assertEquals(listOf(blue.id, red.id),
            sdk.getCustomThemeList(CustomTheme.Type.CUSTOM, CustomTheme.Sort.DESCENDING).map { it.id })
        assertEquals(2L, sdk.getNumCustomThemes(CustomTheme.Type.CUSTOM))
        assertEquals(listOf(preset.id), sdk.getCustomThemeList(CustomTheme.Type.PRESET_IMAGE).map { it.id })
        assertEquals(3, sdk.getCustomTheme(red.id)!!.leftMargin)
        assertEquals(Color.WHITE, sdk.getCustomTheme(blue.id)!!.textColor)

        // No theme is current until one is applied or set.
        assertNull(sdk.getCurrentCustomTheme())
        sdk.applyCurrentCustomTheme(red)
        assertEquals(red.id, sdk.getCurrentCustomTheme()!!.id)
        sdk.setCurrentCustomTheme(blue.id)
        // Once blue has been set as current, applying red leaves blue current, and only the
        // current theme is flagged as selected in the list.
        sdk.applyCurrentCustomTheme(red)
        assertEquals(blue.id, sdk.getCurrentCustomTheme()!!.id)
        assertEquals(listOf(blue.id), sdk.getCustomThemeList(CustomTheme.Type.CUSTOM).filter { it.isSelected }.map { it.id })
    }

    @Test
    fun editorThemeKeepsItsBaseAndUpdateRewritesImagesAndRow() {
        // Positions are checked through `edited` below: the 2nd argument is textColor, the 5th
        // brightness, the 7th keyBackgroundSetId and the 11th transparency.
        val theme = CustomTheme(CustomThemeUtil.generateId(), Color.BLACK, Color.GRAY, null, 10, 0, 2, 100, true, 0, 255)
        // The second bitmap (yellow) is stored as the editable base, which loadImageBase returns.
        assertTrue(create { sdk.addCustomTheme(bitmap(Color.RED), bitmap(Color.YELLOW), theme, it) }.first)
        // loadImageBase takes a two-argument lambda, so it is adapted to the LoadImageCallback
        // that `load` expects.
        assertEquals(Color.YELLOW, load { cb -> sdk.loadImageBase(theme.id) { _, image -> cb.onLoadImage(true, image) } }!!.getPixel(0, 0))

        val edited = CustomTheme(theme.id, Color.WHITE, Color.GRAY, null, 20, 0, 3, 90, false, 0, 200)
        // A single bitmap rewrites both the keyboard image and the thumbnail, so both loads below
        // return blue.
        assertTrue(update { sdk.updateCustomTheme(bitmap(Color.BLUE), edited, it) }.first)
        assertEquals(Color.BLUE, load { sdk.loadThemeImage(theme, it) }!!.getPixel(0, 0))
        assertEquals(Color.BLUE, load { sdk.loadThumbnailImage(theme, it) }!!.getPixel(0, 0))
        val stored = sdk.getCustomTheme(theme.id)!!
        assertEquals(listOf(Color.WHITE, 20, 3, 200), listOf(stored.textColor, stored.brightness.toInt(), stored.keyBackgroundSetId, stored.transparency))

        // The name-and-margins overload changes only those fields, and the textColor from the
        // previous update stays WHITE.
        val (success, renamed) = update { sdk.updateCustomTheme(theme.id, 5, 6, "renamed", it) }
        assertTrue(success)
        assertEquals(listOf("renamed", 5, 6, Color.WHITE), listOf(renamed!!.name, renamed.leftMargin, renamed.rightMargin, renamed.textColor))
    }

    @Test
    fun loadImagesGiveTheStoredImages() {
        // In this overload the second bitmap becomes the thumbnail, not the base, as the green
        // thumbnail load shows.
        val theme = create { sdk.addCustomTheme(bitmap(Color.RED), bitmap(Color.GREEN), 0, 0, null, it) }.second!!
        assertEquals(Color.RED, load { sdk.loadThemeImage(theme.id, it) }!!.getPixel(0, 0))
        assertEquals(Color.GREEN, load { sdk.loadThumbnailImage(theme.id, it) }!!.getPixel(0, 0))
        // without a base image the editable image is the keyboard image
        assertEquals(Color.RED, load { cb -> sdk.loadImageBase(theme.id) { _, b -> cb.onLoadImage(true, b) } }!!.getPixel(0, 0))
        // A preset whose key is the stored theme's id loads that theme's keyboard image.
        val preset = PresetCustomTheme().apply { key = theme.id }
        assertEquals(Color.RED, load { sdk.loadPresetThemeImage(preset, it) }!!.getPixel(0, 0))
    }

    @Test
    fun removeDeletesTheFolderAndTheRow() {
        val theme = create { sdk.addCustomTheme(bitmap(Color.RED), 0, 0, "gone", it) }.second!!
        // With exactly one theme stored, one can be removed but two cannot.
        assertTrue(sdk.canRemoveCustomTheme())
        assertFalse(sdk.canRemoveCustomThemes(2))
        sdk.removeCustomTheme(theme)
        assertFalse(dir(theme).exists())
        assertNull(sdk.getCustomTheme(theme.id))
        assertFalse(sdk.canRemoveCustomTheme())
    }

    /**
     * Builds a preset whose background URL points to a file under the example server's themes
     * folder, then converts it to a CustomTheme.
     */
    private fun preset(background: String) = CustomThemeUtil.convertFromPreset(PresetCustomTheme().apply {
        key = "preset_sakura"; name = "さくら"; textColor = "#FFFFFF"; lineColor = "#F0A0BE"
        backgroundImage = "${server.baseUrl}/themes/$background"
    })

    @Test
    fun presetBecomesCurrentWithTheServersBackground() {
        // The background is downloaded and saved as both the keyboard image and the base, and the
        // theme's id is the preset key.
        val (success, theme) = create { sdk.setCurrentCustomThemeUsingPreset(context, preset("preset_sakura.png"), it) }
        assertTrue(success)
        assertEquals("preset_sakura", sdk.getCurrentCustomTheme()!!.id)
        val served = server.data("themes/preset_sakura.png").readBytes()
        assertTrue(served.contentEquals(File(dir(theme!!), "image").readBytes()))
        assertTrue(served.contentEquals(File(dir(theme), "base").readBytes()))
    }

    /**
     * Fetches preset genres and flattens their themes into one list. The success assertion runs
     * inside the callback, and the helper waits until genres arrive.
     */
    private fun presetsFromServer(): List<CustomTheme> {
        var answer: List<CustomThemeGenre>? = null
        sdk.getPresetCustomThemesFromServer(object : KeyboardSDK.GetPresetCustomThemeCallback {
            override fun onComplete(result: Boolean, genres: List<CustomThemeGenre>?) {
                assertTrue(result)
                answer = genres
            }
        })
        waitFor { answer != null }
        return answer!!.flatMap { it.customThemes!! }
    }

    @Test
    fun presetGenresFromTheServerMergeTheSavedPresets() {
        // A preset fresh from the server is not yet stored, so isOnDb is false.
        val first = presetsFromServer().first()
        assertFalse(first.isOnDb)
        assertEquals(CustomTheme.Type.PRESET_IMAGE, first.type)
        assertTrue(create { sdk.setCurrentCustomThemeUsingPreset(context, first, it) }.first)
        // After that preset has been made current, the next fetch merges the stored row: the same
        // id comes back stored and selected, with its name unchanged.
        val saved = presetsFromServer().first { it.id == first.id }
        assertTrue(saved.isOnDb && saved.isSelected)
        assertEquals(first.name, saved.name)
    }

    @Test
    fun presetWhoseBackgroundIsMissingIsNotMadeCurrent() {
        // When the download fails, the callback gets false and no theme, and nothing becomes
        // current.
        assertEquals(false to null, create { sdk.setCurrentCustomThemeUsingPreset(context, preset("missing.png"), it) })
        assertNull(sdk.getCurrentCustomTheme())
    }

    @Test
    fun updatingAThemeThatIsNotStoredFails() {
        // Both update overloads fail for an id with no stored row.
        assertEquals(false to null, update { sdk.updateCustomTheme("unknown", 1, 2, "x", it) })
        val theme = CustomTheme("unknown", Color.BLACK, Color.GRAY, null, 0, 0, 0, 100, false, 0, 255)
        assertEquals(false to null, update { sdk.updateCustomTheme(bitmap(Color.RED), theme, it) })
    }

    @Test
    fun backgroundThatCannotBeDecodedStoresNothing() {
        // This call creates no theme, so the callback reports false and the custom theme count
        // stays at zero.
        assertEquals(false to null, create { sdk.addCustomTheme(0, 1, 2, "none", it) })
        assertEquals(0L, sdk.getNumCustomThemes(CustomTheme.Type.CUSTOM))
    }
}
