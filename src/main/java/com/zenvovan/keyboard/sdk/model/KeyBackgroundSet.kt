/*
 * Defines a fixed catalogue of key background sets, each with an id, a preview drawable and
 * drawables for regular keys and function keys. The private constructor limits instances to the
 * companion list.
 */
package com.zenvovan.keyboard.sdk.model

import com.zenvovan.keyboard.sdk.R

class KeyBackgroundSet private constructor(val id: Int, val previewResId: Int, val regularKeyResId: Int, val functionKeyResId: Int) {

    companion object {

        /**
         * Ids run from 0 to 9 in list order, so set[id] finds the matching entry. Entry 0 stores
         * -1 in both key fields. Entry 1 uses a different preview from its key drawable.
         */
        @JvmField
        val set = listOf(
            KeyBackgroundSet(0, R.drawable.button0_waku, -1, -1),
            KeyBackgroundSet(1, R.drawable.button1_1_waku, R.drawable.button1_1, R.drawable.button1_1),
            KeyBackgroundSet(2, R.drawable.button1, R.drawable.button1, R.drawable.button1),
            KeyBackgroundSet(3, R.drawable.button2, R.drawable.button2, R.drawable.button2),
            KeyBackgroundSet(4, R.drawable.button3, R.drawable.button3, R.drawable.button3),
            KeyBackgroundSet(5, R.drawable.button4, R.drawable.button4, R.drawable.button4),
            KeyBackgroundSet(6, R.drawable.button5, R.drawable.button5, R.drawable.button5),
            KeyBackgroundSet(7, R.drawable.button6, R.drawable.button6, R.drawable.button6),
            KeyBackgroundSet(8, R.drawable.button7, R.drawable.button7, R.drawable.button7),
            KeyBackgroundSet(9, R.drawable.button8, R.drawable.button8, R.drawable.button8)
        )

    }

}
