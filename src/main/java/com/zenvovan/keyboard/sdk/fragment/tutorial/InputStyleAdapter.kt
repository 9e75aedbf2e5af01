/*
 * Supplies three ViewPager pages, each previewing one kana keyboard layout with its title.
 * instantiateItem inflates a page and draws the preview with KeyboardPreviewDrawable. It adds the
 * view to the container and returns that same view as the page key, which isViewFromObject matches
 * by identity and destroyItem removes. setPrimaryItem keeps a reference to the current page so it
 * can tint that page and reset the previous one.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.graphics.KeyboardPreviewDrawable
import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard

class InputStyleAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Page last made primary; null until the first setPrimaryItem call.
     */
    private var currentView: View? = null

    override fun getCount(): Int {
        // Must match the positions handled in instantiateItem: 0 is twelve-key flick, 1 is QWERTY
        // and 2 is godan.
        return 3
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val keyboardTitle: Int

        val keyboardSpecification: Keyboard.KeyboardSpecification

        // Any position outside 0 to 2 returns a bare View that is never added to the container.
        when (position) {
            1 -> {
                keyboardSpecification = Keyboard.KeyboardSpecification.QWERTY_KANA

                keyboardTitle = R.string.pref_keyboard_layout_title_qwerty
            }

            2 -> {
                keyboardSpecification = Keyboard.KeyboardSpecification.GODAN_KANA

                keyboardTitle = R.string.pref_keyboard_layout_title_godan
            }

            0 -> {
                keyboardSpecification = Keyboard.KeyboardSpecification.TWELVE_KEY_FLICK_KANA

                keyboardTitle = R.string.pref_keyboard_layout_title_12keys
            }

            else -> return View(this.context)
        }

        // Inflated without a parent; the container adds it below.
        val view = View.inflate(this.context, R.layout.fragment_tutorial_page_04_keyboard_layout_item, null)

        val imageView = view.findViewById<AppCompatImageView>(R.id.preview_image_view)

        val keyboardPreviewDrawable = KeyboardPreviewDrawable(
                this.context.resources,
                keyboardSpecification,
                Color.BLACK,
                Color.GRAY,
                null,
                0,
                0,
                255,
                100
        )

        imageView.setImageDrawable(keyboardPreviewDrawable)

        val textView = view.findViewById<AppCompatTextView>(R.id.name_text_view)
        textView.setBackgroundColor(Color.BLACK)
        textView.setTextColor(Color.WHITE)
        textView.setText(keyboardTitle)

        container.addView(view)

        return view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        // Resets the previous page to white before highlighting the new one. If the same page
        // stays primary, it is reset and highlighted again in one call.
        if (this.currentView != null) {
            this.currentView!!.setBackgroundColor(Color.WHITE)
        }

        val candidateView = item as View
        candidateView.setBackgroundColor(Color.parseColor("#6AD4ED"))

        this.currentView = candidateView
    }

}
