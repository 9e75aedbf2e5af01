/*
 * Provides color arithmetic plus button styling from optional color resources looked up by name in
 * the host application's package. A host can theme buttons by defining the colors
 * buttonBackground, buttonText and buttonTextDisabled, and any color it leaves out keeps the
 * button's existing styling.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import kotlin.math.max
import kotlin.math.min

object ColorUtil {

    /**
     * Reflects each channel around the midpoint of the largest and smallest channel, keeping
     * alpha. For example, (200, 100, 50) has sum 250 and gives (50, 150, 200).
     */
    fun complementaryColor(color: Int): Int {
        val a = Color.alpha(color)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val sum = max(r, max(g, b)) + min(r, min(g, b))
        return Color.argb(a, sum - r, sum - g, sum - b)
    }

    /**
     * Inverts each channel and keeps alpha; for example, (200, 100, 50) becomes (55, 155, 205).
     */
    fun reverseColor(color: Int): Int {
        val a = Color.alpha(color)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(a, 255 - r, 255 - g, 255 - b)
    }

    fun setupButton(button: AppCompatButton?, fragment: Fragment) {
        // The cast requires a non-null button, and it also lets the later setTextColor calls use
        // button without null checks.
        applyButtonBackground(button as View, fragment)
        val textId = getResourceIdentifier(fragment, "buttonText", "color")
        val textDisabledId = getResourceIdentifier(fragment, "buttonTextDisabled", "color")
        // getIdentifier returns 0 when the resource does not exist, so the text color is then left
        // untouched.
        if (textId != 0) {
            val textColor = fragment.resources.getColor(textId, null)
            if (textDisabledId == 0) {
                button.setTextColor(textColor)
            } else {
                val colors = intArrayOf(
                        textColor,
                        fragment.resources.getColor(textDisabledId, null)
                )
                // Enabled buttons get textColor and disabled ones get the disabled color; the
                // first state that matches wins.
                val states = arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                )
                button.setTextColor(ColorStateList(states, colors))
            }
        }
    }

    private fun applyButtonBackground(view: View, fragment: Fragment) {
        val id = getResourceIdentifier(fragment, "buttonBackground", "color")
        if (id != 0) {
            val color = fragment.resources.getColor(id, null)
            val background = GradientDrawable()
            background.setColor(color)
            // Rounds the background's corners by 10 dp, converted to pixels for the fragment's
            // display.
            background.cornerRadius = UnitUtil.convertDp2Px(10f, fragment.context)
            view.background = background
        }
    }

    private fun getResourceIdentifier(fragment: Fragment, resourceName: String, resourceType: String): Int {
        // Requires the fragment to be attached, since !! throws when the context is null. The
        // lookup uses the application's package name.
        val applicationContext = fragment.context!!.applicationContext
        return applicationContext.resources.getIdentifier(resourceName, resourceType, applicationContext.packageName)
    }
}
