/*
 * Shows a stamp panel over the keyboard, with a tab strip and a ViewPager of stamp pages, a small
 * keyboard with a candidate view below them, and a close button. The constructors build everything
 * through init(context), and the host must then call init(service, dialog) to supply the input
 * method service and the preview dialog. show() rebuilds the tabs, adds the fixed list tab and
 * asks ApiClient for recommends, whose results feed both the pager adapter and the recommend tabs.
 * Tab taps and page swipes are kept in sync by index. hide() first closes an open preview, and
 * only a later call hides the panel and resets the adapter, the keyboard manager and the shared
 * FileManager.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.zenvovan.keyboard.sdk.KeyboardBaseService
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.http.HttpResponse
import com.zenvovan.keyboard.sdk.http.Method
import com.zenvovan.keyboard.sdk.mozc.CandidateView
import com.zenvovan.keyboard.sdk.mozc.keyboard.BackgroundDrawableFactory
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardView
import com.zenvovan.keyboard.sdk.mozc.view.MozcImageButton
import com.zenvovan.keyboard.sdk.mozc.view.RoundRectKeyDrawable
import com.zenvovan.keyboard.sdk.mozc.view.Skin

import kotlin.math.roundToInt

class StampView : RelativeLayout {
    private var apiClient: ApiClient? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: StampViewPagerAdapter? = null
    private var closeButton: MozcImageButton? = null
    private var keyboardManager: StampKeyboardManager? = null
    private var keyboardView: KeyboardView? = null
    private var candidateView: CandidateView? = null
    private var backgroundImageView: AppCompatImageView? = null
    /**
     * Set only by init(service, dialog); until then the service-based calls below are skipped and
     * packageName is null.
     */
    private var service: KeyboardBaseService? = null
    /**
     * Also set by init(service, dialog); hide() and setInsets() check it to decide how to behave.
     */
    private var previewDialog: StampPreviewDialog? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    // Consume all touches so they do not reach the views behind this one.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    private fun initViews() {
        // Inflates into this view itself, so the ids below resolve among its children.
        // updateHeight() here needs keyboardManager, which init(context) creates before calling
        // this method.
        LayoutInflater.from(context).inflate(R.layout.stamp_view, this)
        updateHeight()
        tabLayout = findViewById(R.id.stamp_view_tab_layout)
        viewPager = findViewById(R.id.stamp_view_view_pager)
        backgroundImageView = findViewById(R.id.stamp_view_keyboard_background_image_view)
        keyboardView = findViewById(R.id.stamp_view_keyboard_view)
        candidateView = findViewById(R.id.stamp_view_candidate_view)
        closeButton = findViewById(R.id.stamp_view_close_button)
        closeButton?.setOnClickListener { hide() }
    }

    private fun setupTabListener() {
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tags set in this file are the string "list" for the fixed first tab, the string
                // "reload" for the retry tab added after a failed fetch, or a Recommend. Untagged
                // tabs are ignored.
                if (tab.tag == null) {
                    return
                }
                if (tab.tag is String) {
                    val value = tab.tag as String
                    if (value == "list") {
                        // The tab's position is used directly as the page index, since the list
                        // tab is added first at position 0 and recommend tabs follow it.
                        viewPager?.setCurrentItem(tab.position, true)
                    } else if (value == "reload") {
                        // The retry tab removes itself before fetching again, so a second failure
                        // appends one new retry tab rather than stacking them.
                        tabLayout?.removeTab(tab)
                        getRecommends()
                    }
                } else if (tab.tag is Recommend) {
                    viewPager?.setCurrentItem(tab.position, true)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

    private fun setupViewPager() {
        // Keeps one page on each side of the current one alive.
        viewPager?.offscreenPageLimit = 1
        pagerAdapter = StampViewPagerAdapter().apply {
            setEventListener(object : StampEventListener {
                override fun onClickStamp(stamp: Stamp?) {
                    previewDialog?.show(stamp)
                }

                override fun onClickAd(ad: StampAd?) {
                    // Ads without a click URL are ignored; otherwise the keyboard is hidden before
                    // the target is opened.
                    if (TextUtils.isEmpty(ad?.clickURL)) return
                    service?.requestHideSelf(InputMethodManager.HIDE_NOT_ALWAYS)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad?.clickURL))
                    // NEW_TASK lets the activity start even when the view's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }

                override fun onClickLaunch() {
                    service?.viewManager?.showLaunchAppDialog()
                }

                // Package of the app whose editor the keyboard is attached to, read fresh on each
                // access.
                override val packageName: String?
                    get() = service?.currentInputEditorInfo?.packageName
            })
        }
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // The tab at the same index is selected only once a swipe settles. The isSelected
                // check avoids firing onTabSelected again for a tab that is already shown.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    val tab = tabLayout?.getTabAt(viewPager!!.currentItem)
                    if (tab != null && !tab.isSelected) {
                        tab.select()
                    }
                }
            }
        })
    }

    private fun updateHeight() {
        // Rounds the summed heights up to a whole number, e.g. 250.4 + 40.3 = 290.7 gives 291.
        val height = Math.ceil((keyboardManager!!.keyboardHeight + keyboardManager!!.menuBarHeight).toDouble()).toInt()
        var lp = layoutParams
        // Before the view is attached no layout params exist, so match-parent params are created
        // and their height is replaced at once.
        if (lp == null) {
            lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        }
        lp.height = height
        layoutParams = lp
    }

    // Results arrive asynchronously through the callback; the returned list is always empty.
    private fun getRecommends(): List<Recommend> {
        apiClient?.getRecommends(object : ApiClient.GetRecommendsCallback {
            override fun onSuccess(recommends: List<Recommend>) {
                setRecommends(recommends)
            }

            override fun onFailure() {
                // On failure a tab with the reload image and the tag "reload" is appended, and
                // selecting it retries the fetch.
                val tab = tabLayout?.newTab()
                tab?.setCustomView(R.layout.stamp_tab_image_view)
                val imageView = tab?.customView as AppCompatImageView?
                imageView?.setImageResource(R.drawable.stamp_tab_reload)
                tab?.setTag("reload")
                tabLayout?.addTab(tab!!)
            }
        })
        return emptyList()
    }

    private fun setRecommends(recommendList: List<Recommend>) {
        // The adapter is updated before the tabs are added, so each recommend's page exists when
        // its tab becomes selectable.
        pagerAdapter?.setRecommends(recommendList)
        for (recommend in recommendList) {
            // A recommend with a thumbnail gets an image tab, one with only a name gets a text
            // tab, and one with neither gets no tab.
            if (!TextUtils.isEmpty(recommend.thumbnail)) {
                val tab = tabLayout!!.newTab()
                tab.setCustomView(R.layout.stamp_tab_image_view)

                apiClient?.connect(Method.GET, recommend.thumbnail, null, null) { response: HttpResponse? ->
                    if (response != null) {
                        // The image is applied only if the response is for this thumbnail URL and
                        // did not fail. The tab itself is added right away, and its image fills in
                        // when the request completes.
                        if (TextUtils.equals(response.requestURL, recommend.thumbnail) && !response.isFailure) {
                            val bitmap = response.parseBitmap()
                            if (tab.customView != null) {
                                val imageView = tab.customView as AppCompatImageView
                                imageView.setImageBitmap(bitmap)
                            }
                        }
                    }
                }

                tab.setTag(recommend)
                tabLayout?.addTab(tab)
            } else if (!TextUtils.isEmpty(recommend.name)) {
                val tab = tabLayout!!.newTab()
                tab.setText(recommend.name)
                tab.setTag(recommend)
                tabLayout?.addTab(tab)
            }
        }
    }

    fun isShowing(): Boolean {
        return visibility == VISIBLE
    }

    fun hide() {
        // While the preview is open, hide() only closes it and returns, so a second call is needed
        // to hide the panel.
        if (previewDialog != null && previewDialog!!.isShowing()) {
            previewDialog?.hide()
            return
        }

        visibility = GONE
        if (tabLayout!!.tabCount > 0) {
            tabLayout?.removeAllTabs()
        }
        // Clearing the adapter's recommends leaves only the list page.
        pagerAdapter?.reset()
        keyboardManager?.reset()
        FileManager.sharedInstance(context)?.reset()
    }

    fun show() {
        // Tabs from an earlier show are cleared so the list tab below lands at position 0,
        // matching the adapter's first page.
        if (tabLayout!!.tabCount > 0) {
            tabLayout?.removeAllTabs()
        }
        keyboardManager?.reset()
        updateHeight()
        visibility = VISIBLE

        val tab = tabLayout!!.newTab()
        tab.setCustomView(R.layout.stamp_tab_image_view)
        val imageView = tab.customView as AppCompatImageView?
        imageView?.setImageResource(R.drawable.stamp_tab_list)
        tab.setTag("list")
        tabLayout?.addTab(tab)
        // Any preview left open is closed, then recommends are requested; their tabs are appended
        // after the list tab when they arrive.
        previewDialog?.hide()
        getRecommends()
    }

    fun init(context: Context) {
        // Order matters: keyboardManager must exist before initViews() computes the height, and
        // the views must be found before the listeners and the keyboard are wired to them.
        apiClient = ApiClient.sharedInstance(context)
        keyboardManager = StampKeyboardManager(context)
        initViews()
        setupTabListener()
        setupViewPager()
        setupKeyboard()
    }

    fun init(service: KeyboardBaseService?, dialog: StampPreviewDialog?) {
        // Both arguments are required; checkNotNull throws IllegalStateException if either is
        // null.
        checkNotNull(service)
        checkNotNull(dialog)
        this.service = service
        previewDialog = dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        keyboardManager?.onConfigurationChanged(newConfig)
    }

    private fun createButtonBackground(skin: Skin): Drawable {
        // Skin dimensions are rounded to whole values, and the same padding goes on all four
        // sides.
        val padding = skin.symbolMajorButtonPaddingDimension.roundToInt()
        val round = skin.symbolMajorButtonRoundDimension.roundToInt()
        // The pressed and released drawables share their geometry and differ only in their skin
        // colors.
        return BackgroundDrawableFactory.createPressableDrawable(
                RoundRectKeyDrawable(padding, padding, padding, padding, round,
                        skin.symbolPressedFunctionKeyTopColor,
                        skin.symbolPressedFunctionKeyBottomColor,
                        skin.symbolPressedFunctionKeyHighlightColor,
                        skin.symbolPressedFunctionKeyShadowColor),
                Optional.of(
                        RoundRectKeyDrawable(padding, padding, padding, padding, round,
                                skin.symbolReleasedFunctionKeyTopColor,
                                skin.symbolReleasedFunctionKeyBottomColor,
                                skin.symbolReleasedFunctionKeyHighlightColor,
                                skin.symbolReleasedFunctionKeyShadowColor)))

    }

    fun setSkin(skin: Skin?) {
        checkNotNull(skin)
        closeButton?.setSkin(skin)
        closeButton?.background = createButtonBackground(skin)
        for (id in stampSeparatorIds) {
            // Each separator listed in stampSeparatorIds takes the skin's theme line color.
            findViewById<View>(id).setBackgroundColor(skin.customThemeLineColor)
        }
        findViewById<View>(R.id.stamp_view_category_view)
                .setBackground(skin.symbolMajorCategoryBackgroundDrawable.constantState?.newDrawable())
        backgroundImageView?.setImageDrawable(skin.windowBackgroundDrawable)
        keyboardManager?.setSkin(skin)
    }

    fun setInsets(outInsets: InputMethodService.Insets, window: Window?) {
        checkNotNull(window)
        val contentView: View = window.findViewById(android.R.id.content)
        val screenWidth = contentView.width
        val screenHeight = contentView.height
        // Height of this panel as last set by updateHeight().
        val baseViewHeight = this@StampView.layoutParams.height

        // While the preview dialog is showing, the dialog defines the touchable area itself.
        // Otherwise only the bottom strip taken by this panel accepts touches.
        if (previewDialog != null && previewDialog!!.isShowing()) {
            previewDialog?.setTouchableInsets(outInsets, window)
        } else {
            outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION
            // For example, a 1920-pixel-tall content view and a 700-pixel panel give a touchable
            // rectangle from y=1220 to 1920 across the full width.
            outInsets.touchableRegion.set(0, screenHeight - baseViewHeight, screenWidth, screenHeight)
        }
        // Content and visible insets are set in both cases, so the app above is laid out to end
        // where the panel starts.
        outInsets.contentTopInsets = screenHeight - baseViewHeight
        outInsets.visibleTopInsets = outInsets.contentTopInsets
    }

    private fun setupKeyboard() {
        keyboardManager?.setKeyboardView(keyboardView, candidateView)
        keyboardManager?.setKeyboardEventListener(object : StampKeyboardEventListener {
            override fun onOutput(text: String?) {
            }

            override fun onClickHide() {
                hide()
            }

            // When the keyboard frame changes height, the panel's own height is recomputed to fit.
            override fun onKeyboardFrameHeightChanged() {
                updateHeight()
            }
        })
    }

    companion object {
        /**
         * Ids of the separator views recolored in setSkin().
         */
        private val stampSeparatorIds = Lists.newArrayList(
                R.id.stamp_view_separator_1
        )
    }
}
