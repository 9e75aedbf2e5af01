/*
 * Lists fonts in a RecyclerView, marks exactly one position as selected, and reports taps to
 * onItemSelectedListener. Each font is a list of strings, and only element 0 is used to find a
 * font by name. The selection lives in selectedIndex, starts at position 0, and is changed only
 * through updateSelection. That method tells the RecyclerView to rebind the old and new rows.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.widget.SelectFontView

class FontAdapter(private val fonts: List<List<String?>>) : RecyclerView.Adapter<FontAdapter.ViewHolder>() {
    private var selectedIndex = 0
    /**
     * Starts as a no-op, so taps are harmless until a caller assigns a listener.
     */
    var onItemSelectedListener: Function1<List<String?>, Unit> = { }
        get() = field

    /**
     * Throws when the list is empty, because index 0 is read without a check.
     */
    val selectedFont: List<String?>
        get() = fonts[selectedIndex]

    private fun onItemClicked(holder: ViewHolder, view: View?) {
        updateSelection(holder.adapterPosition)
        // The listener receives the font as read back from the row's view, not taken from the
        // list.
        onItemSelectedListener(holder.font!!)
    }

    override fun getItemCount(): Int {
        return fonts.size
    }

    /**
     * Looks for the first font whose element 0 equals the name. Fonts with a null first element
     * never match. With no match the current selection stays as it is.
     */
    fun setSelectedFont(font: String) {
        val fontCount = fonts.size
        var i = 0
        var selectedIndex = -1
        while (true) {
            if (i >= fontCount) {
                selectedIndex = -1
                break
            }
            if (fonts[i][0] != null && fonts[i][0] == font) {
                selectedIndex = i
                break
            }
            i++
        }
        if (selectedIndex >= 0) {
            updateSelection(selectedIndex)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.font = fonts[position]
        // Rows are drawn selected from selectedIndex alone, so a rebind after updateSelection
        // repaints them.
        viewHolder.isSelected = selectedIndex == position
        viewHolder.setOnClickListener { v -> this@FontAdapter.onItemClicked(viewHolder, v) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_font, parent, false)
        return ViewHolder(view)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    /**
     * Example: moving from 2 to 5 rebinds rows 2 and 5 only. Picking the row already selected
     * notifies the same position twice.
     */
    private fun updateSelection(selectedIndex: Int) {
        val previousIndex = this.selectedIndex
        this.selectedIndex = selectedIndex
        notifyItemChanged(previousIndex)
        notifyItemChanged(this.selectedIndex)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val fontView: SelectFontView
        var font: List<String?>?
            get() = fontView.font
            set(font) {
                fontView.setFont(font)
            }
        var isSelected: Boolean = false
            get() = field
            set(selected) {
                fontView.setSelected(selected)
                field = selected
            }

        /**
         * Clears the font and selection so a reused row shows nothing stale before it is bound
         * again.
         */
        fun recycle() {
            font = null
            isSelected = false
        }

        fun setOnClickListener(listener: View.OnClickListener?) {
            itemView.setOnClickListener(listener)
        }

        init {
            fontView = itemView.findViewById(R.id.select_font_view)
        }
    }
}
