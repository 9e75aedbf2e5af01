/*
 * Lays out the stamp list as a vertical grid that starts with four columns, where banner and
 * progress rows span the full width. When the adapter field holds a StampListAdapter, the span
 * lookup asks it which positions are full-width and counts columns from the nearest full-width row
 * before each position.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class StampListLayoutManager(context: Context) : GridLayoutManager(context, SPAN_PORTRAIT_COUNT, RecyclerView.VERTICAL, false) {
    /**
     * This must be assigned separately from the RecyclerView's own adapter. The span lookup reads
     * it on every call.
     */
    var adapter: RecyclerView.Adapter<*>? = null

    companion object {
        const val SPAN_PORTRAIT_COUNT = 4
        /**
         * Only the portrait count is used inside this class.
         */
        const val SPAN_LANDSCAPE_COUNT = 7
    }

    init {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanIndex(position: Int, spanCount: Int): Int {
                if (adapter == null || adapter !is StampListAdapter) return position % this@StampListLayoutManager.spanCount

                val stampAdapter = adapter as StampListAdapter

                // With span 4 and one banner at position 11, position 12 gets (12 - 11 - 1) % 4 = 0.
                // Each call scans every position up to this one.
                if (!stampAdapter.isMaxWidthItem(position)) {
                    // A full-width item fills its own row, so the count starts again after it
                    var columnIndex = position
                    // The last match is kept, so the nearest full-width row before this position
                    // wins. If there is none, the column index stays at position.
                    for (index in 0..position) {
                        if (stampAdapter.isMaxWidthItem(index)) {
                            columnIndex = position - index - 1
                        }
                    }
                    columnIndex %= spanCount
                    return columnIndex
                } else {
                    return 0
                }
            }

            override fun getSpanSize(position: Int): Int {
                // With no StampListAdapter set, every item spans a whole row.
                if (adapter == null || adapter !is StampListAdapter) return spanCount

                val stampAdapter = adapter as StampListAdapter
                return if (stampAdapter.isMaxWidthItem(position)) {
                    spanCount
                } else {
                    1
                }
            }
        }
    }
}
