/*
 * Provides a two-page pager in which each page shows a rendered keyboard preview with a caption:
 * the twelve-key flick kana layout at position 0 and the QWERTY kana layout at position 1. The
 * pager calls instantiateItem to build and attach a page, setPrimaryItem to mark the current page,
 * and destroyItem to detach it. The page View is also the item key, which is why isViewFromObject
 * compares the two directly. primaryView keeps the last highlighted page so it can be reset when
 * another page becomes current.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.graphics.KeyboardPreviewDrawable
import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard
import androidx.viewpager.widget.PagerAdapter

class InputStyleAdapter(private val context: Context) : PagerAdapter() {
    /**
     * Last page passed to setPrimaryItem; null until the pager first selects a page.
     */
    private var primaryView: View? = null

    override fun getCount(): Int {
        // Must match the positions handled in instantiateItem (0 and 1).
        return 2
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view == item
    }

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        val keyboardSpecification: Keyboard.KeyboardSpecification
        val keyboardTitle: Int
        when (position) {
            0 -> {
                keyboardSpecification = Keyboard.KeyboardSpecification.TWELVE_KEY_FLICK_KANA
                keyboardTitle = R.string.pref_keyboard_layout_title_12keys
            }
            1 -> {
                keyboardSpecification = Keyboard.KeyboardSpecification.QWERTY_KANA
                keyboardTitle = R.string.pref_keyboard_layout_title_qwerty
            }
            else -> return View(context)
        }

        // Inflated without a parent; the page is attached to the pager container by addView below.
        val view = View.inflate(
            context,
            R.layout.fragment_tutorial_page_04_keyboard_layout_item,
            null
        )
        val keyboardPreviewDrawable = KeyboardPreviewDrawable(
            context.resources,
            keyboardSpecification,
            Color.BLACK,
            Color.GRAY,
            null,
            0,
            0,
            255,
            100
        )
        val layoutImageView = view.findViewById<AppCompatImageView>(R.id.preview_image_view)
        layoutImageView.setImageDrawable(keyboardPreviewDrawable)
        val textView = view.findViewById<AppCompatTextView>(R.id.name_text_view)
        textView.setBackgroundColor(Color.BLACK)
        textView.setTextColor(Color.WHITE)
        textView.setText(keyboardTitle)
        // The pager relies on instantiateItem to add the page itself, and the returned view is the
        // key later checked by isViewFromObject and removed in destroyItem.
        parent.addView(view)
        return view
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        // The previous page is reset to white before the current one takes the highlight, so when
        // the pager repeats the call for the same page that view still ends up highlighted.
        if (primaryView != null) {
            primaryView?.setBackgroundColor(Color.WHITE)
        }
        val view = item as View
        view.setBackgroundColor(Color.parseColor("#6AD4ED"))
        primaryView = view
    }

    override fun destroyItem(parent: ViewGroup, position: Int, item: Any) {
        // The cast holds because every item this adapter returns is a View.
        parent.removeView(item as View)
    }
}
