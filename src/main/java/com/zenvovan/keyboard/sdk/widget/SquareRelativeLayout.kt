/*
 * Subclasses RelativeLayout with its three standard constructors and adds no behaviour of its own.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class SquareRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr)
