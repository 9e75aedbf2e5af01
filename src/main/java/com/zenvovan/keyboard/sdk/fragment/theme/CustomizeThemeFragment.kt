/*
 * Lets the user edit a keyboard theme on top of a picked background image and saves it through
 * KeyboardSDK. onViewCreated reads the image file and optional existing theme from the arguments.
 * onActivityCreated builds the choice adapters, a live KeyboardPreviewDrawable and the three tabs.
 * Adapter selections and seek bars write straight into the preview drawable or into fields that
 * redraw the background view. The create button either updates or creates the theme, then shows a
 * result dialog that can share a composite image. It then finishes the hosting activity with the
 * resulting theme id.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TabHost
import android.widget.TabWidget
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.wasabeef.blurry.Blurry

import com.google.common.base.Strings
import com.zenvovan.keyboard.sdk.KeyboardApplication
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.ProgressDialog
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.CreateThemeActivity
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.callback.UpdateThemeCallback
import com.zenvovan.keyboard.sdk.graphics.KeyboardPreviewDrawable
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.InteractiveImageSet
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet
import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard.KeyboardSpecification
import com.zenvovan.keyboard.sdk.mozc.model.BubbleSparkleEjector
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference.KeyboardLayout
import com.zenvovan.keyboard.sdk.mozc.preference.PreferenceUtil
import com.zenvovan.keyboard.sdk.util.ColorUtil
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.FileUtil
import com.zenvovan.keyboard.sdk.util.SnsUtil

import java.io.File
import java.util.ArrayList

import kotlin.math.roundToInt

/**
 * Must be hosted by CreateThemeActivity, because onActivityCreated casts the activity to it and
 * reads its color and font lists from there.
 */
class CustomizeThemeFragment : Fragment() {

    companion object {
        /**
         * Bundle key for the background image File that onViewCreated reads back with an `is File`
         * check.
         */
        const val ARG_TEMP_IMG_FILE: String = "arg_temp_img_file_path"
        /**
         * Bundle key for the theme being edited; onViewCreated accepts it only if it is a
         * CustomTheme.
         */
        const val ARG_CUSTOM_THEME = "arg_custom_theme"

        /**
         * Both arguments may be null and are stored as Serializable. A null file leaves no
         * background, and a null theme puts the fragment into create mode.
         */
        fun newInstance(file: File?, myTheme: CustomTheme?): CustomizeThemeFragment {
            val fragment = CustomizeThemeFragment()
            val args = Bundle()
            args.putSerializable(ARG_TEMP_IMG_FILE, file)
            args.putSerializable(ARG_CUSTOM_THEME, myTheme)
            fragment.arguments = args
            return fragment
        }

        /**
         * A labelRes of 0 means the label is not a string resource, so the non-localized label is
         * used instead. The `!!` throws if no context is passed.
         */
        private fun getApplicationName(context: Context?): String {
            val applicationInfo = context!!.applicationInfo
            val stringId = applicationInfo.labelRes
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        }

    }

    /**
     * Source image for the background. It is reloaded in onResume after onPause drops the bitmap,
     * so the file has to stay on disk until onDestroy deletes it.
     */
    private var tempImageFile: File? = null
    /**
     * Non-null when an existing theme is being edited. It chooses the button label, the initial
     * selections and the update-or-create branch.
     */
    private var customTheme: CustomTheme? = null

    private var previewImageView: AppCompatImageView? = null
    private var backgroundImageView: AppCompatImageView? = null
    private var textColorAdapter: ColorAdapter? = null
    private var lineColorAdapter: ColorAdapter? = null
    private var fontAdapter: FontAdapter? = null
    private var keyBackgroundSetAdapter: KeyBackgroundSetAdapter? = null
    private var interactiveImageSetAdapter: InteractiveImageSetAdapter? = null
    private var previewDrawable: KeyboardPreviewDrawable? = null
    private var sdk: KeyboardSDK? = null
    private var indicatorView: View? = null
    private var tabWidget: TabWidget? = null
    /**
     * The decoded source image, held only between load and onPause. loadBackgroundImage decodes
     * only while this is null.
     */
    private var backgroundBitmap: Bitmap? = null
    /**
     * Set by the tab change listener. While false, creating a new theme first asks for
     * confirmation.
     */
    private var tabChanged = false
    private var brightnessText: AppCompatTextView? = null
    private var blurText: AppCompatTextView? = null
    private var fontSizeText: AppCompatTextView? = null
    /**
     * Blur radius taken from the seek bar, in the range 0..22. At 0 the bitmap is shown without
     * Blurry.
     */
    private var blur = 0
    /**
     * Name of the composite image saved under externalCacheDir for sharing. It is cleared when
     * there is no background, and the file is deleted in onDestroy.
     */
    private var tempFileName: String? = null
    /**
     * Set by showResultDialog and returned to the caller as the "custom_theme_id" extra.
     */
    private var resultThemeId: String? = null

    /**
     * The brightness seek bar runs from 0 to 2*80 = 160. Progress p maps to an offset of p - 80,
     * giving a range of -80..+80.
     */
    private val brightnessMax = 80f
    private val blurMax = 22f
    /**
     * Upper bound of the transparency seek bar. Its progress is passed unchanged to the preview as
     * 0..255.
     */
    private val transparencyMax = 255
    /**
     * Brightness offset added to each RGB channel. The default of 1 puts the seek bar at progress
     * 81.
     */
    private var brightness = 1f
    private var transparency = 255
    /**
     * Font size in percent, in the range 50..150 (seek bar progress + 50).
     */
    private var fontSize = 100

    /**
     * A 4x5 identity color matrix. applyColorFilter writes the brightness into the translation
     * entries 4, 9 and 14, which are the R, G and B offsets, and leaves alpha untouched.
     */
    private val colorMatrix = floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
    )

    /**
     * Uses the view supplied by the base Fragment if there is one, otherwise inflates the
     * customize layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
                ?: inflater.inflate(R.layout.fragment_theme_customize, container, false)
    }

    /**
     * Deletes the image file and the share file. A share that has not finished reading the file by
     * then loses it.
     */
    override fun onDestroy() {
        deleteTempFiles()
        super.onDestroy()
    }

    /**
     * Frees the bitmap while the fragment is not visible. The view is cleared first so it no
     * longer draws the bitmap being dropped.
     */
    override fun onPause() {
        backgroundImageView?.setImageBitmap(null)
        backgroundBitmap = null
        super.onPause()
    }

    /**
     * Decodes the file again because onPause set backgroundBitmap to null. On the first resume the
     * bitmap from onViewCreated is still held, so only updateBackground runs.
     */
    override fun onResume() {
        super.onResume()
        if (tempImageFile != null) {
            loadBackgroundImage(tempImageFile)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sdk = KeyboardSDK.sharedInstance(context)
        backgroundImageView = findViewById<AppCompatImageView>(R.id.keyboard_background_image_view)
        // getSerializable may return null or another type. Only a File is taken, so tempImageFile
        // otherwise stays null.
        val tempImgFilePathArg = arguments?.getSerializable(ARG_TEMP_IMG_FILE)
        if (tempImgFilePathArg is File) {
            tempImageFile = tempImgFilePathArg
        }

        // Runs before the theme's brightness and blur are restored in initializeTabs. The first
        // display therefore uses the default values until the seek bars are set.
        loadBackgroundImage(tempImageFile)

        val customThemeArg = arguments?.getSerializable(ARG_CUSTOM_THEME)
        if (customThemeArg is CustomTheme) {
            customTheme = customThemeArg
        }

        previewImageView = findViewById<AppCompatImageView>(R.id.keyboard_preview_image_view)
        tabWidget = findViewById<TabWidget>(android.R.id.tabs)
        indicatorView = findViewById(R.id.indicator)
        val createButton = findViewById<AppCompatButton>(R.id.create_button)
        // Only the button tint differs when isPoiKey is true.
        if (KeyboardApplication.isPoiKey()) {
            val color = android.graphics.Color.parseColor("#FF3AA0A2")
            createButton?.setBackgroundTintList(ColorStateList.valueOf(color))
        }

        // The label depends only on whether a theme was passed in, not on whether it is stored.
        if (customTheme == null) {
            createButton?.setText("つくる")
        } else {
            createButton?.setText("更新する")
        }

        // A theme already on the DB is updated. Otherwise, if the user has switched tabs, it is
        // created at once; if not, a dialog asks before creating. A passed theme that is not on
        // the DB goes down the create path and keeps its id there.
        createButton?.setOnClickListener {
            if (customTheme?.isOnDb == true) {
                updateTheme()
            } else if (tabChanged) {
                createTheme()
            } else {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.fragment_customize_theme_confirm_create)
                        .setPositiveButton(R.string.dialog_ok_button_text) { _, _ -> createTheme() }
                        .setNegativeButton(R.string.dialog_cancel_button_text, null)
                        .show()
            }
        }

        ColorUtil.setupButton(createButton, this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("きせかえ編集")

        // The `!!` below throws if the fragment is not attached to a CreateThemeActivity.
        val activity = getActivity() as CreateThemeActivity?

        val textColors = activity!!.textColors
        // Each selection listener writes into previewDrawable, which is only assigned further
        // down. Because of the `?.`, selections before that point change nothing in the preview.
        textColorAdapter = ColorAdapter(textColors).apply {
            onItemSelectedListener = {
                this@CustomizeThemeFragment.previewDrawable?.textColor = it
                this@CustomizeThemeFragment.sdk?.actionLog("theme_text_color")
            }
        }

        val lineColors = activity.lineColors
        lineColorAdapter = ColorAdapter(lineColors).apply {
            onItemSelectedListener = {
                this@CustomizeThemeFragment.previewDrawable?.lineColor = it
                this@CustomizeThemeFragment.sdk?.actionLog("theme_line_color")
            }
        }

        val fonts = activity.fonts
        fontAdapter = FontAdapter(fonts).apply {
            onItemSelectedListener = {
                this@CustomizeThemeFragment.previewDrawable?.font = it[if (KeyboardApplication.isPoiKey()) 0 else 1]
                this@CustomizeThemeFragment.sdk?.actionLog("theme_font")
            }
        }

        val keyBackgroundSets = KeyBackgroundSet.set
        keyBackgroundSetAdapter = KeyBackgroundSetAdapter(keyBackgroundSets).apply {
            onItemSelectedListener = {
                this@CustomizeThemeFragment.previewDrawable?.keyBackgroundSet = it
                this@CustomizeThemeFragment.sdk?.actionLog("theme_button_image")
            }
        }

        val interactiveImageSets = InteractiveImageSet.set
        interactiveImageSetAdapter = InteractiveImageSetAdapter(interactiveImageSets).apply {
            onItemSelectedListener = {
                this@CustomizeThemeFragment.previewDrawable?.interactiveImageSet = it
                if (it?.functionKeyResId != null && it.functionKeyResId != 0 && it.functionKeyResId != -1) {
                    showBubbleEffect(it.functionKeyResId)
                }
            }
        }

        val specification = keyboardSpecification
        val initialKeyBackgroundSet = keyBackgroundSetAdapter?.selectedKeyBackgroundSet
        val initialInteractiveImageSet = interactiveImageSetAdapter?.selectedInteractiveImageSet

        // The initial preview uses whatever each adapter has selected by default, with 0 when
        // nothing is selected. It starts at a font size of 100.
        previewDrawable = KeyboardPreviewDrawable(
                resources,
                specification,
                textColorAdapter?.selectedColor ?: 0,
                lineColorAdapter?.selectedColor ?: 0,
                fontAdapter?.selectedFont?.get(0),
                initialKeyBackgroundSet?.id ?: 0,
                initialInteractiveImageSet?.id ?: 0,
                transparency,
                100
        )
        previewImageView?.setImageDrawable(previewDrawable)

        // In edit mode, copies the saved values into both the adapters and the preview.
        // Brightness, blur and font size go into their fields later in initializeTabs.
        // Transparency is stored here so the transparency seek bar starts at the saved value.
        if (customTheme != null) {
            val textColor = customTheme!!.textColor
            val lineColor = customTheme!!.lineColor
            val font = customTheme!!.typeface
            val keyBackgroundSet = customTheme?.keyBackgroundSet
            val interactiveImageSet = customTheme?.interactiveImageSet
            val transparency = customTheme!!.transparency

            textColorAdapter?.selectedColor = textColor
            lineColorAdapter?.selectedColor = lineColor
            this.transparency = transparency

            if (font != null) {
                fontAdapter?.setSelectedFont(font)
            }

            keyBackgroundSetAdapter?.selectedKeyBackgroundSet = keyBackgroundSet
            interactiveImageSetAdapter?.setSelectedInteractiveImageSet(interactiveImageSet)

            previewDrawable?.textColor = textColor
            previewDrawable?.lineColor = lineColor
            previewDrawable?.font = font
            previewDrawable?.keyBackgroundSet = keyBackgroundSet
            previewDrawable?.interactiveImageSet = interactiveImageSet
            previewDrawable?.fontSize = customTheme!!.fontSize
            previewDrawable?.transparency = this.transparency
        }

        // Must run after the adapters exist, because the tab builders attach them to their
        // RecyclerViews.
        initializeTabs()
    }

    /**
     * Assumes all tabs have the same width, so the margin is index * width; for example, index 2
     * with 120 px tabs gives a 240 px margin. The `!!` throws if the tab widget was not found.
     */
    private fun moveIndicator(index: Int) {
        val itemWidth = tabWidget!!.getChildTabViewAt(index).width
        val margin = index * itemWidth
        val params = indicatorView?.layoutParams as FrameLayout.LayoutParams
        params.width = itemWidth
        params.setMargins(margin, 0, 0, 0)
        indicatorView!!.layoutParams = params
    }

    private fun loadBackgroundImage(imgFile: File?) {
        // Decodes only when no bitmap is held. Without a file (newInstance allows null) there is
        // no background to show.
        if (backgroundBitmap == null) backgroundBitmap = imgFile?.let { BitmapFactory.decodeFile(it.path) }
        updateBackground()
    }

    /**
     * Brightness label is brightness*50/80 truncated to an int: -80 shows -50, 40 shows 25 and 80
     * shows 50. Blur label is blur*100/22: 11 shows 50 and 22 shows 100.
     */
    private fun addBackgroundTab(root: ViewGroup, inflater: LayoutInflater) {
        val tab = inflater.inflate(R.layout.fragment_theme_customize_background, root, false) as LinearLayout
        brightnessText = tab.findViewById(R.id.text_brightness)
        blurText = tab.findViewById(R.id.text_blur)
        val brightnessSeekBar = tab.findViewById<SeekBar>(R.id.customize_background_brightness)
        brightnessSeekBar.max = (2 * brightnessMax).toInt()
        brightnessText?.text = (brightness * 50 / brightnessMax).toInt().toString()
        brightnessSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                this@CustomizeThemeFragment.brightness = (progress - brightnessMax)
                this@CustomizeThemeFragment.updateBackground()
                this@CustomizeThemeFragment.brightnessText?.text = (this@CustomizeThemeFragment.brightness * 50 / this@CustomizeThemeFragment.brightnessMax).toInt().toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Set after the listener is attached, so a change in progress runs the listener and
        // applies the value restored in initializeTabs. For example, brightness 1 becomes progress
        // 81.
        brightnessSeekBar.progress = (brightness + brightnessMax).toInt()

        val blurSeekBar = tab.findViewById<SeekBar>(R.id.customize_background_blur)
        blurSeekBar.max = blurMax.toInt()
        blurText?.text = (blur * 100 / blurMax).toInt().toString()
        blurSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                this@CustomizeThemeFragment.blur = progress
                this@CustomizeThemeFragment.updateBackground()
                this@CustomizeThemeFragment.blurText?.text = (this@CustomizeThemeFragment.blur * 100 / this@CustomizeThemeFragment.blurMax).toInt().toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        blurSeekBar.progress = blur

        root.addView(tab)
    }

    /**
     * The three adapters must already exist. They are created in onActivityCreated before
     * initializeTabs calls this.
     */
    private fun addButtonTab(root: ViewGroup, inflater: LayoutInflater) {
        val tab = inflater.inflate(R.layout.fragment_theme_customize_button, root, false) as ScrollView

        val lineColorRecyclerView = tab.findViewById<RecyclerView>(R.id.line_color_recycler_view)
        lineColorRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))

        val buttonImageRecyclerView = tab.findViewById<RecyclerView>(R.id.button_image_recycler_view)
        buttonImageRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))

        val interactiveRecyclerView = tab.findViewById<RecyclerView>(R.id.interactive_recycler_view)
        interactiveRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))

        lineColorRecyclerView.setAdapter(lineColorAdapter)
        buttonImageRecyclerView.setAdapter(keyBackgroundSetAdapter)
        interactiveRecyclerView.setAdapter(interactiveImageSetAdapter)

        val transparencySeekBar = tab.findViewById<SeekBar>(R.id.customize_button_transparency)
        transparencySeekBar.max = transparencyMax
        transparencySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                this@CustomizeThemeFragment.transparency = progress
                this@CustomizeThemeFragment.previewDrawable?.transparency = this@CustomizeThemeFragment.transparency
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        transparencySeekBar.progress = transparency

        root.addView(tab)
    }

    private fun addFontTab(root: ViewGroup, inflater: LayoutInflater) {
        val tab = inflater.inflate(R.layout.fragment_theme_customize_font, root, false) as ScrollView

        val textColorRecyclerView = tab.findViewById<RecyclerView>(R.id.text_color_recycler_view)
        textColorRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))

        val fontRecyclerView = tab.findViewById<RecyclerView>(R.id.font_recycler_view)
        fontRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))

        textColorRecyclerView.setAdapter(textColorAdapter)
        fontRecyclerView.setAdapter(fontAdapter)

        fontSizeText = tab.findViewById(R.id.text_font_size)
        val fontSizeSeekBar = tab.findViewById<SeekBar>(R.id.customize_font_size)
        fontSizeSeekBar.max = 100
        fontSizeText?.text = fontSize.toString()
        fontSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                this@CustomizeThemeFragment.fontSize = progress + 100 - 50
                this@CustomizeThemeFragment.previewDrawable?.fontSize = this@CustomizeThemeFragment.fontSize
                this@CustomizeThemeFragment.fontSizeText?.text = this@CustomizeThemeFragment.fontSize.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        fontSizeSeekBar.progress = (fontSize - 100 + 50)

        root.addView(tab)
    }

    /**
     * The cast throws if the layout has no view with android.R.id.tabhost.
     */
    private val tabHost: TabHost
        get() = findViewById<TabHost>(android.R.id.tabhost) as TabHost

    private fun updateBackground() {
        // A radius of 0 skips Blurry and shows the decoded bitmap as is. The color filter is
        // applied on both paths.
        if (blur > 0) {
            // sampling(2) is passed to Blurry as the downsampling factor before the blurred result
            // is placed into the image view.
            Blurry.with(context).radius(blur).sampling(2).from(backgroundBitmap).into(backgroundImageView)
        } else {
            this.backgroundImageView?.setImageBitmap(backgroundBitmap)
        }
        applyColorFilter()
    }

    /**
     * The filter only changes how the image is drawn, not the bitmap. On save, adjustBrightness
     * applies the same offset to the pixels themselves. For example, brightness -40 lowers each
     * channel by 40.
     */
    private fun applyColorFilter() {
        colorMatrix[4] = brightness
        colorMatrix[9] = brightness
        colorMatrix[14] = brightness

        val colorFilter = ColorMatrixColorFilter(colorMatrix)
        backgroundImageView!!.setColorFilter(colorFilter)
    }

    private fun initializeTabs() {
        // Both lists are matched by index, so they must stay the same length and order. Index i
        // becomes the tab id string, which the change listener parses back with toInt().
        val tabResources: List<Int> = object : ArrayList<Int>() {
            init {
                add(R.drawable.customize_theme_picture)
                add(R.drawable.customize_theme_button)
                add(R.drawable.customize_theme_font)
            }
        }

        val tabContentResources: List<Int> = object : ArrayList<Int>() {
            init {
                add(R.id.customize_background_view)
                add(R.id.customize_button_view)
                add(R.id.customize_font_view)
            }
        }

        // Restored before inflateTabs so each seek bar starts at the saved value.
        if (customTheme != null) {
            brightness = customTheme!!.brightness
            blur = customTheme!!.blur
            fontSize = customTheme!!.fontSize
        }

        inflateTabs()

        val tabHost = tabHost
        // setup() must be called before addTab on a TabHost found by id.
        tabHost.setup()
        for (i in tabResources.indices) {
            tabHost.addTab(tabHost.newTabSpec(i.toString())
                    .setIndicator("", resources.getDrawable(tabResources[i]))
                    .setContent(tabContentResources[i]))
        }
        tabHost.setOnTabChangedListener { tabId ->
            run {
                moveIndicator(tabId.toInt())
                tabChanged = true
            }
        }

        // Select the first tab a little after the tabs have been set up
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main looper after 100 ms. moveIndicator reads the tab view's width,
            // which only has a value once the tab views are laid out.
            tabHost.currentTab = 0
            moveIndicator(0)
        }, 100)
    }

    /**
     * Returns silently without context or a tabcontent view. The content ids passed to setContent
     * must then exist, and the three tab layouts added here are where they are looked up.
     */
    private fun inflateTabs() {
        val context = context ?: return
        val tabContent = findViewById<ViewGroup>(android.R.id.tabcontent) ?: return
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        addBackgroundTab(tabContent, inflater)
        addButtonTab(tabContent, inflater)
        addFontTab(tabContent, inflater)
    }

    /**
     * The share file is rebuilt from externalCacheDir, the same directory showResultDialog saved
     * it to.
     */
    private fun deleteTempFiles() {
        tempImageFile?.delete()
        if (tempFileName != null) {
            File(context?.externalCacheDir, tempFileName).delete()
        }
    }

    /**
     * A null id does nothing, so the activity result is never set. With no background bitmap, the
     * dialog shows no image and no share button, and tempFileName is cleared. Otherwise the
     * background is stretched to the preview's size with the preview drawn over it, saved to the
     * cache, and the dialog with a share button is shown once saving has finished.
     */
    private fun showResultDialog(updatedBackgroundBitmap: Bitmap?, id: String?) {
        if (id == null) return
        // finishCreation reads this field.
        resultThemeId = id
        val activity = activity ?: return
        // Sets RESULT_OK before any early return below, so the caller sees success even if no
        // dialog is shown.
        activity.setResult(Activity.RESULT_OK)
        val preview = previewDrawable?.prview ?: return
        if (updatedBackgroundBitmap == null) {
            tempFileName = null
            val ctx = getContext()
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme_customize, null)
            dialogView.findViewById<AppCompatImageView>(R.id.img_keyboard_preview).visibility = View.GONE
            // An id of 0 means no resource with that name, so the default string is used.
            val textId = getStringId("keyboard_sdk_theme_confirm_dialog_text")
            if (textId != 0) {
                dialogView.findViewById<TextView>(R.id.txt_keyboard_preview).setText(textId)
            }

            val builder = AlertDialog.Builder(ctx, R.style.CustomAlertDialog)
            val titleId = getStringId("keyboard_sdk_theme_confirm_dialog_title")
            builder.setTitle(if (titleId == 0) R.string.dialog_title_confirm else titleId)
            builder.setCancelable(true)
            // Cancelling or closing both finish the activity with the theme id.
            builder.setOnCancelListener { finishCreation(activity) }
            builder.setNegativeButton(R.string.button_title_close) { _, _ -> finishCreation(activity) }
            builder.setView(dialogView)
            val alertDialog = builder.show()
            val window = alertDialog.window
            window?.setGravity(android.view.Gravity.CENTER)

            this.sdk?.actionLog("main_theme_start_create_end")
            return
        }

        val resultBitmap = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        // The source and destination rects scale the whole background to the preview's size and
        // may distort it; for example, 1080x1920 drawn into 1080x600.
        canvas.drawBitmap(updatedBackgroundBitmap, Rect(0, 0, updatedBackgroundBitmap.width, updatedBackgroundBitmap.height), RectF(0f, 0f, preview.width.toFloat(), preview.height.toFloat()), null)
        canvas.drawBitmap(preview, 0f, 0f, null)

        // The share button is only offered inside this callback, because shareTheme needs
        // tempFileName to be set.
        FileUtil.saveToTempFile(resultBitmap, activity.externalCacheDir, object : FileUtil.SaveToTempFileCallback {
            override fun onTempFileSaved(fileName: String?) {
                tempFileName = fileName
                val ctx = getContext()
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme_customize, null)
                dialogView.findViewById<AppCompatImageView>(R.id.img_keyboard_preview).setImageBitmap(resultBitmap)
                val textId = getStringId("keyboard_sdk_theme_confirm_dialog_text")
                if (textId != 0) {
                    dialogView.findViewById<TextView>(R.id.txt_keyboard_preview).setText(textId)
                }
                val builder = AlertDialog.Builder(ctx, R.style.CustomAlertDialog)
                val titleId = getStringId("keyboard_sdk_theme_confirm_dialog_title")
                builder.setTitle(if (titleId == 0) R.string.dialog_title_confirm else titleId)
                builder.setCancelable(true)
                builder.setOnCancelListener { finishCreation(activity) }
                builder.setPositiveButton(R.string.button_title_share) { _, _ -> shareTheme() }
                builder.setNegativeButton(R.string.button_title_close) { _, _ -> finishCreation(activity) }
                builder.setView(dialogView)
                val alertDialog = builder.show()
                val window = alertDialog.window
                window?.setGravity(android.view.Gravity.CENTER)

                this@CustomizeThemeFragment.sdk?.actionLog("main_theme_start_create_end")
            }
        })
    }

    /**
     * Each text comes from an optional named resource, falling back to a default. The share text
     * is formatted with the app name, and request code 10003 is matched in onActivityResult.
     */
    private fun shareTheme() {
        val selectionTitleId = getStringId("keyboard_sdk_share_chooser_title")
        val selectionText = getString(if (selectionTitleId == 0) R.string.share_chooser_title else selectionTitleId)
        val subjectId = getStringId("keyboard_sdk_share_subject")
        val subject = getString(if (subjectId == 0) R.string.share_subject else subjectId)
        val textId = getStringId("keyboard_sdk_share_text")
        val text = getString(if (textId == 0) R.string.share_text else textId, getApplicationName(context))

        SnsUtil.share(this, subject, selectionText, text, tempFileName, 10003)
    }

    /**
     * Reads the portrait layout and the flick-guide setting, which defaults to true. The when
     * covers all three KeyboardLayout values, and only twelve-key has a variant without the flick
     * guide.
     */
    private val keyboardSpecification: KeyboardSpecification
        get() {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext())
            val layout = PreferenceUtil.getEnum<KeyboardLayout>(sharedPreferences, "pref_portrait_keyboard_layout_key", KeyboardLayout::class.java, KeyboardLayout.TWELVE_KEYS, KeyboardLayout.GODAN)
            val enableFlickGuide = sharedPreferences.getBoolean("pref_show_flick_guide_key", true)
            return when (layout) {
                KeyboardLayout.TWELVE_KEYS -> if (enableFlickGuide) KeyboardSpecification.TWELVE_KEY_FLICK_KANA else KeyboardSpecification.TWELVE_KEY_FLICK_KANA_NO_FLICK_GUIDE
                KeyboardLayout.QWERTY -> KeyboardSpecification.QWERTY_KANA
                KeyboardLayout.GODAN -> KeyboardSpecification.GODAN_KANA
            }
        }

    private fun updateTheme() {
        // Copies the bitmap the image view shows, which when blur > 0 is Blurry's output, so the
        // saved image includes the blur. The copy is mutable so adjustBrightness can call
        // setPixels.
        val bitmap = (backgroundImageView?.drawable as BitmapDrawable?)?.bitmap?.copy(Bitmap.Config.ARGB_8888, true)
        // Brightness is cut to an int here and again when saved in the theme.
        val brightness = brightness.toInt()
        adjustBrightness(bitmap, brightness.toFloat())

        val textColor = textColorAdapter?.selectedColor
        val lineColor = lineColorAdapter?.selectedColor
        val font = fontAdapter?.selectedFont
        val keyBackgroundSet = keyBackgroundSetAdapter?.selectedKeyBackgroundSet
        val keyBackgroundSetId = if (keyBackgroundSet == null) 0 else keyBackgroundSet.id
        val interactiveImageSet = interactiveImageSetAdapter?.selectedInteractiveImageSet
        val interactiveImageSetId = if (interactiveImageSet == null) 0 else interactiveImageSet.id
        val sdk = KeyboardSDK.sharedInstance(context)

        val progressDialog = ProgressDialog.newInstance("更新中…")
        progressDialog.show(fragmentManager!!, "TAG")

        // Keeps the edited theme's id and its isSelected flag. The other values come from the
        // current selections, with 0 for anything not selected.
        val myTheme = CustomTheme(
                customTheme?.id,
                textColor ?: 0,
                lineColor ?: 0,
                font?.get(0),
                brightness,
                blur,
                keyBackgroundSetId,
                this.fontSize,
                (customTheme?.isSelected) == true,
                interactiveImageSetId,
                this.transparency
        )

        sdk?.updateCustomTheme(bitmap, myTheme, object : UpdateThemeCallback {
            override fun onComplete(success: Boolean, theme: CustomTheme?) {
                // On failure the dialog is dismissed and a toast is shown. On success the theme is
                // applied before the result dialog opens.
                if (!success) {
                    progressDialog.dismiss()
                    Toast.makeText(this@CustomizeThemeFragment.context, "更新に失敗しました", Toast.LENGTH_SHORT).show()
                } else {
                    sdk.applyCurrentCustomTheme(theme)
                    progressDialog.dismiss()
                    showResultDialog(bitmap, theme?.id)
                }
            }
        })
    }

    /**
     * Uses a new id unless the passed theme has a non-empty id. A preset theme is saved as not
     * editable and keeps its type. Both the brightness-adjusted copy and the original decoded
     * backgroundBitmap are handed to addCustomTheme.
     */
    private fun createTheme() {
        val bitmap = (backgroundImageView?.drawable as BitmapDrawable?)?.bitmap?.copy(Bitmap.Config.ARGB_8888, true)
        val brightness = brightness.toInt()
        adjustBrightness(bitmap, brightness.toFloat())

        val textColor = textColorAdapter?.selectedColor
        val lineColor = lineColorAdapter?.selectedColor
        val font = fontAdapter?.selectedFont
        val keyBackgroundSet = keyBackgroundSetAdapter?.selectedKeyBackgroundSet
        val keyBackgroundId = if (keyBackgroundSet == null) 0 else keyBackgroundSet.id
        val interactiveImageSet = interactiveImageSetAdapter?.selectedInteractiveImageSet
        val interactiveImageSetId = if (interactiveImageSet == null) 0 else interactiveImageSet.id
        val sdk = KeyboardSDK.sharedInstance(context)

        val progressDialog = ProgressDialog.newInstance("作成中…")
        progressDialog.show(fragmentManager!!, "TAG")

        var id = CustomThemeUtil.generateId()
        var isEditable = true
        if (customTheme != null) {
            if (!Strings.isNullOrEmpty(customTheme!!.id)) {
                id = customTheme!!.id!!
            }
            if (customTheme?.isPreset == true) {
                isEditable = false
            }
        }
        val myTheme = CustomTheme(id, textColor ?: 0, lineColor ?: 0, font?.get(0), brightness, blur, keyBackgroundId, fontSize, isEditable, interactiveImageSetId, this.transparency)
        if (customTheme != null) {
            myTheme.type = customTheme!!.type
        }
        sdk?.addCustomTheme(bitmap, backgroundBitmap, myTheme, object : CreateThemeCallback {
            override fun onComplete(success: Boolean, theme: CustomTheme?) {
                progressDialog.dismiss()
                if (!success) {
                    Toast.makeText(this@CustomizeThemeFragment.context, "作成に失敗しました", Toast.LENGTH_SHORT).show()
                } else {
                    sdk.setCurrentCustomTheme(theme)
                    // The `!!` assumes the SDK returns a theme on success.
                    showResultDialog(bitmap, theme!!.id)
                }
            }
        })
    }

    /**
     * Centers the effect on the preview in screen coordinates and adds it to the preview's root
     * view, which the cast requires to be a ViewGroup.
     */
    private fun showBubbleEffect(functionKeyResId: Int) {
        val location = IntArray(2)
        previewImageView?.getLocationOnScreen(location)

        val centerX = location[0] + (previewImageView?.width ?: 0) / 2
        val centerY = location[1] + (previewImageView?.height ?: 0) / 2

        val ejector = BubbleSparkleEjector(context, functionKeyResId, 80)
        ejector.animateBubblesAndSparklesEjection(centerX.toFloat(), centerY.toFloat(), previewImageView?.rootView as ViewGroup)
    }

    // Adds the brightness offset to each RGB channel, clamped to 0..255, and makes every pixel opaque
    private fun adjustBrightness(bitmap: Bitmap?, brightness: Float) {
        if (bitmap == null) return
        val width = bitmap.width
        val height = bitmap.height
        val size = width * height
        val pixels = IntArray(size)
        // Holds every pixel in one IntArray of width*height entries. For example, 0xFF204060 with
        // brightness -50 gives red 32-50 → 0, green 64-50 = 14 and blue 96-50 = 46.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in 0 until size) {
            val color = pixels[i]
            var red = (((color and 0xff0000) shr 16) + brightness).roundToInt()
            if (red > 255) red = 255
            if (red < 0) red = 0
            var green = (((color and 0xff00) shr 8) + brightness).roundToInt()
            if (green > 255) green = 255
            if (green < 0) green = 0
            var blue = ((color and 0xff) + brightness).roundToInt()
            if (blue > 255) blue = 255
            if (blue < 0) blue = 0
            pixels[i] = (red shl 16) or 0xff000000.toInt() or (green shl 8) or blue
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Replaces the earlier RESULT_OK with one that carries the theme id. The "themeEdit" callback
     * runs only when isPoiKey is true.
     */
    private fun finishCreation(activity: Activity?) {
        val intent = Intent()
        intent.putExtra("custom_theme_id", resultThemeId)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
        if (KeyboardApplication.isPoiKey()) {
            sdk?.executeThemeCreateEndedCallback("themeEdit")
        }
    }

    /**
     * Same as finishCreation, but with a callback name chosen by the caller.
     */
    private fun finishWithCallback(activity: Activity?, callbackName: String) {
        val intent = Intent()
        intent.putExtra("custom_theme_id", resultThemeId)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
        if (KeyboardApplication.isPoiKey()) {
            sdk?.executeThemeCreateEndedCallback(callbackName)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 10003 comes from shareTheme. Any result, whatever resultCode says, finishes
        // with the "shareSuccessAndroid" callback.
        if (requestCode == 10003) {
            this.finishWithCallback(this.activity, "shareSuccessAndroid")
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
