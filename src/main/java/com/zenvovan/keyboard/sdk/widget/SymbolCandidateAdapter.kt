/*
 * Feeds a RecyclerView with the candidates of a CandidateList, showing each value in a TextView
 * coloured from the skin and sized by the compact flag. Taps are passed to a Callback. update
 * replaces the list and flag and rebinds all rows, while reset empties the list. setSkin must be
 * called before any row is bound.
 */
package com.zenvovan.keyboard.sdk.widget

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCandidates.CandidateList
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCandidates.CandidateWord
import com.zenvovan.keyboard.sdk.mozc.view.Skin

class SymbolCandidateAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    private var candidateList: CandidateList? = null
    private var callback: Callback? = null
    private var skin: Skin? = null
    private var compact: Boolean = false

    interface Callback {
        fun onClick(word: CandidateWord?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        @SuppressLint("InflateParams")
        val view = View.inflate(parent.context, R.layout.symbol_input_item_view, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, which is how reset hides every item.
        return candidateList?.candidatesCount ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // The !! holds while rows exist, because a null list reports no items. The skin has no
        // such guard.
        val cand = candidateList!!.getCandidates(position)
        val item = holder.itemView

        val textView = item.findViewById<TextView>(R.id.title)
        textView.text = cand?.value
        textView.setTextColor(skin!!.keyIconMainColor)

        // Compact rows divide the base size by 1.3 and other rows multiply it by 1.1. A 26px base
        // gives 20px compact and 28.6px otherwise.
        val size = item.context.resources.getDimension(R.dimen.candidate_text_size)
        if (compact) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size / 1.3).toFloat())
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size * 1.1).toFloat())
        }

        // The listener captures this bind's candidate, so a recycled row reports the candidate it
        // was last bound to.
        item.setOnClickListener { v -> notifyCandidateClick(cand, v) }
    }

    private fun notifyCandidateClick(candidateWord: CandidateWord?, v: View) {
        callback?.onClick(candidateWord)
    }

    fun getCallback(): Callback? {
        return callback
    }

    fun getSkin(): Skin? {
        return skin
    }

    fun reset() {
        this.candidateList = null
        notifyDataSetChanged()
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun setSkin(skin: Skin?) {
        this.skin = skin
    }

    fun update(candidateList: CandidateList?, compact: Boolean) {
        this.candidateList = candidateList
        this.compact = compact
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
}
