// Stand-in for Mozc's view.SkinType: the skin of a custom theme, built from its values.
package com.zenvovan.keyboard.sdk.mozc.view

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.zenvovan.keyboard.sdk.model.InteractiveImageSet
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet

enum class SkinType {
    ANYTYPE;

    /**
     * The resources argument goes unused, and the skin is built from the other arguments alone.
     * Mozc's SkinType loads each of its skins from resources.
     */
    fun getPreviewSkin(resources: Resources?, textColor: Int, lineColor: Int, typefaceName: String?,
                       keyBackgroundSetId: Int, interactiveImageSetId: Int, transparency: Int, fontSize: Int): Skin? {
        val skin = Skin()
        skin.windowBackgroundDrawable = ColorDrawable(Color.TRANSPARENT)
        skin.setTextColor(textColor)
        skin.setLineColor(lineColor)
        skin.setTypefaceName(typefaceName)
        skin.keyBackgroundSet = KeyBackgroundSet.set.getOrNull(keyBackgroundSetId)
        skin.interactiveImageSet = InteractiveImageSet.set.getOrNull(interactiveImageSetId)
        skin.transparency = transparency
        skin.fontSize = fontSize
        return skin
    }
}
