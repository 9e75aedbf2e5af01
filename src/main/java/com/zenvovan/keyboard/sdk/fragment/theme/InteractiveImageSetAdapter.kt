/*
 * Lists interactive image sets in a RecyclerView with a single selected position and reports taps
 * to onItemSelectedListener. The selection is the list position held in selectedIndex, starting at
 * 0. updateSelection rebinds the previous and the new row so their selected state is redrawn. Each
 * row keeps its set inside a SelectInteractiveImageSetView. The holder reads the set back from
 * there when reporting a tap and clears it when the row is recycled.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.model.InteractiveImageSet
import com.zenvovan.keyboard.sdk.widget.SelectInteractiveImageSetView

class InteractiveImageSetAdapter(private val interactiveImageSets: List<InteractiveImageSet>) :
    RecyclerView.Adapter<InteractiveImageSetAdapter.ViewHolder>() {
    private var selectedIndex = 0
    /**
     * Starts as a no-op. The listener is typed to accept null because the holder's view may hold
     * no set.
     */
    var onItemSelectedListener: Function1<InteractiveImageSet?, Unit> = { }
        get() = field
    /**
     * Example: going from position 1 to 3 calls notifyItemChanged(1) and then
     * notifyItemChanged(3), so only those two rows are bound again.
     */
    private fun updateSelection(selectedIndex: Int) {
        val previousIndex = this.selectedIndex
        this.selectedIndex = selectedIndex
        notifyItemChanged(previousIndex)
        notifyItemChanged(this.selectedIndex)
    }

    override fun getItemCount(): Int {
        return interactiveImageSets.size
    }

    /**
     * Throws when the list is empty, because position 0 is read without a check.
     */
    val selectedInteractiveImageSet: InteractiveImageSet
        get() = interactiveImageSets[selectedIndex]

    fun setSelectedInteractiveImageSet(selectedImageSet: InteractiveImageSet?) {
        // The set's id is taken directly as its position in the list. A null argument selects
        // position 0.
        updateSelection(if (selectedImageSet != null) selectedImageSet.id else 0)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.interactiveImageSet = interactiveImageSets[position]
        // The selected look comes only from comparing this position with selectedIndex.
        viewHolder.setSelected(selectedIndex == position)
        viewHolder.setOnClickListener { v -> this@InteractiveImageSetAdapter.onItemClicked(viewHolder, v) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_interactive_image, parent, false)
        return ViewHolder(view)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    private fun onItemClicked(holder: ViewHolder, v: View?) {
        // Uses the holder's current adapter position rather than the position it was bound at, so
        // a moved row still selects the right index.
        updateSelection(holder.adapterPosition)
        onItemSelectedListener(holder.interactiveImageSet)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val interactiveImageSetView: SelectInteractiveImageSetView
        fun setSelected(selected: Boolean) {
            interactiveImageSetView.setSelected(selected)
        }

        var interactiveImageSet: InteractiveImageSet?
            get() = interactiveImageSetView.interactiveImageSet
            set(interactiveImageSet) {
                interactiveImageSetView.setInteractiveImageSet(interactiveImageSet)
            }

        /**
         * Empties the view and unselects it so a reused row carries nothing over before its next
         * bind.
         */
        fun recycle() {
            interactiveImageSet = null
            setSelected(false)
        }

        fun setOnClickListener(listener: View.OnClickListener?) {
            itemView.setOnClickListener(listener)
        }

        init {
            interactiveImageSetView = itemView.findViewById(R.id.select_interactive_image_view)
        }
    }
}
