/*
 * Defines a fixed catalogue of selectable image sets. Each set has an id, a preview drawable and
 * drawables for regular keys and function keys. The private constructor means the entries in the
 * companion list are the only instances. Callers pick a set by id or by its position in the list.
 */
package com.zenvovan.keyboard.sdk.model

import com.zenvovan.keyboard.sdk.R

/**
 * Fields are read-only, so an entry cannot change once the list is built.
 */
class InteractiveImageSet private constructor(val id: Int, val previewResId: Int, val regularKeyResId: Int, val functionKeyResId: Int) {

    /**
     * The list is built once when the companion is first used.
     */
    companion object {

        /**
         * JvmField exposes the list to Java as a static field with no getter. Ids run from 0 to 25
         * in list order, so set[id] finds the entry with that id, but only while new entries keep
         * that order. Entry 0 alone stores -1 in both key fields instead of a drawable id, so code
         * that reads those fields must handle that value before using it as a resource. Entries 4
         * and 11 use a preview drawable that differs from their key drawables, while the other
         * entries reuse one drawable for all three fields.
         */
        @JvmField
        val set = listOf(
            InteractiveImageSet(0, R.drawable.button0_waku, -1, -1),
            InteractiveImageSet(1, R.drawable.interactive_balloons_2, R.drawable.interactive_balloons_2, R.drawable.interactive_balloons_2),
            InteractiveImageSet(2, R.drawable.interactive_baseball_1, R.drawable.interactive_baseball_1, R.drawable.interactive_baseball_1),
            InteractiveImageSet(3, R.drawable.interactive_bones_1, R.drawable.interactive_bones_1, R.drawable.interactive_bones_1),
            InteractiveImageSet(4, R.drawable.interactive_bubbles_0, R.drawable.interactive_bubbles_2, R.drawable.interactive_bubbles_2),
            InteractiveImageSet(5, R.drawable.interactive_cat_3, R.drawable.interactive_cat_3, R.drawable.interactive_cat_3),
            InteractiveImageSet(6, R.drawable.interactive_citrus_1, R.drawable.interactive_citrus_1, R.drawable.interactive_citrus_1),
            InteractiveImageSet(7, R.drawable.interactive_dogs_3, R.drawable.interactive_dogs_3, R.drawable.interactive_dogs_3),
            InteractiveImageSet(8, R.drawable.interactive_feather_2, R.drawable.interactive_feather_2, R.drawable.interactive_feather_2),
            InteractiveImageSet(9, R.drawable.interactive_flower_1, R.drawable.interactive_flower_1, R.drawable.interactive_flower_1),
            InteractiveImageSet(10, R.drawable.interactive_glow_heart_2, R.drawable.interactive_glow_heart_2, R.drawable.interactive_glow_heart_2),
            InteractiveImageSet(11, R.drawable.interactive_happy_0, R.drawable.interactive_happy_1, R.drawable.interactive_happy_1),
            InteractiveImageSet(12, R.drawable.interactive_leaf_1, R.drawable.interactive_leaf_1, R.drawable.interactive_leaf_1),
            InteractiveImageSet(13, R.drawable.interactive_music_1, R.drawable.interactive_music_1, R.drawable.interactive_music_1),
            InteractiveImageSet(14, R.drawable.interactive_night_2, R.drawable.interactive_night_2, R.drawable.interactive_night_2),
            InteractiveImageSet(15, R.drawable.interactive_orbs_2, R.drawable.interactive_orbs_2, R.drawable.interactive_orbs_2),
            InteractiveImageSet(16, R.drawable.interactive_paw_1, R.drawable.interactive_paw_1, R.drawable.interactive_paw_1),
            InteractiveImageSet(17, R.drawable.interactive_pop_butterfly_1, R.drawable.interactive_pop_butterfly_1, R.drawable.interactive_pop_butterfly_1),
            InteractiveImageSet(18, R.drawable.interactive_pop_flower_4, R.drawable.interactive_pop_flower_4, R.drawable.interactive_pop_flower_4),
            InteractiveImageSet(19, R.drawable.interactive_pop_heart_4, R.drawable.interactive_pop_heart_4, R.drawable.interactive_pop_heart_4),
            InteractiveImageSet(20, R.drawable.interactive_pop_star_2, R.drawable.interactive_pop_star_2, R.drawable.interactive_pop_star_2),
            InteractiveImageSet(21, R.drawable.interactive_snow_1, R.drawable.interactive_snow_1, R.drawable.interactive_snow_1),
            InteractiveImageSet(22, R.drawable.interactive_sparkles_3, R.drawable.interactive_sparkles_3, R.drawable.interactive_sparkles_3),
            InteractiveImageSet(23, R.drawable.interactive_sports_1, R.drawable.interactive_sports_1, R.drawable.interactive_sports_1),
            InteractiveImageSet(24, R.drawable.interactive_strawberry_1, R.drawable.interactive_strawberry_1, R.drawable.interactive_strawberry_1),
            InteractiveImageSet(25, R.drawable.interactive_sunflower_1, R.drawable.interactive_sunflower_1, R.drawable.interactive_sunflower_1)
        )

    }

}
