/*
 * Base screen for the theme-creation activities. It reads the text and line color lists from the
 * launching intent, offers fixed tables of background resources and font files, and swaps the
 * image editor fragment into the container. Subclasses set their own layout in onCreate and call
 * startEditImage once they have an image path. That layout must contain R.id.container for the
 * replace to find a host.
 */
package com.zenvovan.keyboard.sdk.activity

import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Activity
import com.zenvovan.keyboard.sdk.fragment.theme.EditImageFragment

open class CreateThemeActivity : Activity() {
    /**
     * Read from the intent on every access, so the extra under ARG_TEXT_COLORS must be present or
     * the non-null assertion throws.
     */
    val textColors: List<Int>
        get() = intent.getIntegerArrayListExtra(ARG_TEXT_COLORS)!!
    /**
     * Same rule as textColors, read from ARG_LINE_COLORS.
     */
    val lineColors: List<Int>
        get() = intent.getIntegerArrayListExtra(ARG_LINE_COLORS)!!
    // 背景画像の一覧
    val backgroundResources: List<List<String?>>
        get() {
            // 背景画像の一覧
            return listOf(
                // 0 は画像なし
                listOf(null, null),
                listOf("button_9slice", "button_9slice"),
                listOf("button_one", "button_one")
            )
        }
    // フォントの一覧
    // 各要素は要素数2の配列で、0は圧縮後のファイル名、1はプレビュー用のファイル名
    val fonts: List<List<String?>>
        get() {
            // As in backgroundResources, index 0 means no choice, and a new list is built on each
            // read.
            return listOf(
                // 0 はフォントなし
                listOf(null, null),
                listOf("fonts/amemuchi-cinderella-compressed.ttf", "fonts/amemuchi-cinderella-preview.ttf"),
                listOf("fonts/JKG-M_3-compressed.ttf", "fonts/JKG-M_3-preview.ttf"),
                listOf("fonts/Pomeranian-Regular-compressed.ttf", "fonts/Pomeranian-Regular-preview.ttf"),
                listOf("fonts/PopRumCute-compressed.ttf", "fonts/PopRumCute-preview.ttf"),
                listOf("fonts/HonyaJi-Re-compressed.ttf", "fonts/HonyaJi-Re-preview.ttf"),
                listOf("fonts/RiiTN_R-compressed.ttf", "fonts/RiiTN_R-preview.ttf"),
                listOf("fonts/TanukiMagic-compressed.ttf", "fonts/TanukiMagic-preview.ttf"),
                listOf("fonts/hanazomefont-compressed.ttf", "fonts/hanazomefont-preview.ttf"),
                listOf("fonts/PixelMplus12-Regular-compressed.ttf", "fonts/PixelMplus12-Regular-preview.ttf")
            )
        }

    /**
     * Replaces whatever fragment is in R.id.container with the editor for imagePath, tagged with
     * the fragment's class name so it can be found by that tag. imagePath must not be null. The
     * transaction is not added to the back stack.
     */
    fun startEditImage(imagePath: String?, isGallery: Boolean) {
        val fragment = EditImageFragment.newInstance(imagePath!!, isGallery)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
        transaction.commit()
    }

    /**
     * Intent extra keys that a launching caller uses to pass the color lists read above.
     */
    companion object {
        const val ARG_TEXT_COLORS = "arg_text_colors"
        const val ARG_LINE_COLORS = "arg_line_colors"
    }
}
