// Stand-in for Mozc's view.MozcImageButton: an image button whose icon takes the skin's key icon
// colour.
package com.zenvovan.keyboard.sdk.mozc.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class MozcImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    fun setSkin(skin: Skin) {
        setColorFilter(skin.keyIconMainColor)
    }
}
