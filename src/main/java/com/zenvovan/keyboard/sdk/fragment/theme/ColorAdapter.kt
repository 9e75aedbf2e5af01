/*
 * Shows a fixed list of color ints as swatches in a RecyclerView and keeps a single selected
 * position. onBindViewHolder pushes each swatch's color and selection state into its holder and
 * installs a click handler. A click moves the selection through updateSelection, which redraws the
 * old and new rows, and then reports the color to onItemSelectedListener. The selectedColor setter
 * moves the selection the same way but does not call the listener.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.widget.SelectColorView

class ColorAdapter(private val colors: List<Int>) :
        RecyclerView.Adapter<ColorAdapter.ViewHolder>() {

    /**
     * Index into colors, starting at the first entry; only updateSelection changes it.
     */
    private var selectedPosition = 0

    /**
     * Called with the clicked swatch's color after the selection has moved; the default does
     * nothing.
     */
    var onItemSelectedListener: (color: Int) -> Unit = NoOpListener

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val colorView: SelectColorView

        init {
            // The item layout must hold a SelectColorView under this id, or the cast throws.
            colorView = itemView.findViewById<View>(R.id.select_color_view) as SelectColorView
        }

        var color: Int
            get() = colorView.color
            set(color) {
                colorView.setColor(color)
            }

        fun recycle() {
            // Clears the color and the selected state so a reused holder shows nothing stale until
            // the next bind sets both.
            color = 0
            setSelected(false)
        }

        /**
         * Sets the click listener of the item view.
         */
        fun setOnClickListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(listener)
        }

        fun setSelected(selected: Boolean) {
            colorView.isSelected = selected
        }
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    /**
     * Color at the selected position; setting a color selects its first position in the list.
     */
    var selectedColor: Int?
        get() = colors[selectedPosition]
        set(color) {
            val position = colors.indexOf(color)
            // A color not in the list gives -1 and leaves the selection unchanged.
            if (position >= 0) {
                updateSelection(position)
            }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.color = colors[position]
        // The selection is recomputed on every bind, because notifyItemChanged from
        // updateSelection reruns this for both affected rows.
        holder.setSelected(selectedPosition == position)
        holder.setOnClickListener(
                View.OnClickListener { v ->
                    updateSelection(holder.adapterPosition)
                    // Reads the color back from the view, which this bind set to colors[position].
                    onItemSelectedListener.invoke(holder.color)
                }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_select_color, parent, false)
        return ViewHolder(itemView)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    private fun updateSelection(position: Int) {
        val previousPosition = selectedPosition
        selectedPosition = position
        // Clicking the swatch that is already selected, say at 3, notifies row 3 twice and it
        // simply rebinds as selected.
        notifyItemChanged(previousPosition)
        notifyItemChanged(selectedPosition)
    }

    /**
     * A shared default keeps the listener non-null, so click handling needs no null check.
     */
    private object NoOpListener : (Int) -> Unit {
        override fun invoke(color: Int) = Unit
    }
}
