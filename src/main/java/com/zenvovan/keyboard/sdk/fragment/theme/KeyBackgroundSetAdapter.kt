/*
 * Shows a list of key background sets in a RecyclerView and tracks one highlighted row by
 * position. Each bound holder gets its set and a selected flag that compares its position with
 * selectedPosition. Tapping a row moves the selection, rebinds the old and new rows, and reports
 * the tapped set to onItemSelectedListener. Recycled holders are reset so reused views start blank
 * and unselected.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet
import com.zenvovan.keyboard.sdk.widget.SelectKeyBackgroundSetView

/**
 * [RecyclerView.Adapter] for the [KeyBackgroundSet]
 */
class KeyBackgroundSetAdapter(private val keyBackgroundSets: List<KeyBackgroundSet?>) : RecyclerView.Adapter<KeyBackgroundSetAdapter.ViewHolder>() {
    /**
     * Index into keyBackgroundSets of the highlighted row; it starts at the first entry.
     */
    private var selectedPosition: Int = 0

    var onItemSelectedListener: (KeyBackgroundSet?) -> Unit = {}

    /**
     * Reading indexes the list at selectedPosition, so it throws on an empty list. Writing takes
     * the given set's id, or 0 for null, as the new position.
     */
    var selectedKeyBackgroundSet: KeyBackgroundSet?
        get() = this.keyBackgroundSets[this.selectedPosition]
        set(selectedKeyButtonImageSet) {
            this.updateSelection(selectedKeyButtonImageSet?.id ?: 0)
        }

    override fun getItemCount(): Int {
        return this.keyBackgroundSets.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.keyBackgroundSet = this.keyBackgroundSets[position]
        holder.setSelected(this.selectedPosition == position)
        // The listener reads the holder's adapter position at click time rather than capturing the
        // bound position, which can change as rows move.
        holder.setOnClickListener { this.onItemClicked(holder) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_button_image, parent, false)
        return ViewHolder(view)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    private fun onItemClicked(holder: ViewHolder) {
        this.updateSelection(holder.adapterPosition)
        this.onItemSelectedListener(holder.keyBackgroundSet)
    }

    /**
     * Notifies both rows so the previous one rebinds unselected and the new one selected; for
     * example, moving from 2 to 5 rebinds rows 2 and 5.
     */
    private fun updateSelection(position: Int) {
        val oldPosition = this.selectedPosition
        this.selectedPosition = position
        this.notifyItemChanged(oldPosition)
        this.notifyItemChanged(this.selectedPosition)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val keyBackgroundSetView: SelectKeyBackgroundSetView = itemView.findViewById(R.id.select_button_image_view)

        var keyBackgroundSet: KeyBackgroundSet?
            get() = this.keyBackgroundSetView.keyBackgroundSet
            set(keyButtonImageSet) {
                this.keyBackgroundSetView.setKeyBackgroundSet(keyButtonImageSet)
            }

        fun setOnClickListener(listener: View.OnClickListener) {
            this.itemView.setOnClickListener(listener)
        }

        fun setSelected(selected: Boolean) {
            this.keyBackgroundSetView.isSelected = selected
        }

        /**
         * Clears the shown set and the selection so a reused view does not show stale state.
         */
        fun recycle() {
            this.keyBackgroundSet = null
            this.setSelected(false)
        }
    }
}
