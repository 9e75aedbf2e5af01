/*
 * Shows a ranked list of SuggestAd rows, each with the keyword, a one-based rank, an optional icon
 * loaded by Glide, and an ad tag for ads. set replaces the whole list. The text color is either
 * one color or a state list, whichever setter ran last. Clicks resolve the item from the holder's
 * current position. Row size is chosen by screen orientation when each holder is created.
 */
package com.norbemex.sdk.view

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.common.base.Strings
import com.norbemex.sdk.R
import com.norbemex.sdk.model.SuggestAd
import kotlin.math.ceil
import kotlin.math.floor

class SuggestAdapter : RecyclerView.Adapter<SuggestAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(suggestAd: SuggestAd)
    }

    companion object {
        /**
         * Row heights in dp, converted to pixels in onCreateViewHolder.
         */
        const val SUGGEST_ITEM_PORTRAIT_HEIGHT_DP = 45
        const val SUGGEST_ITEM_LANDSCAPE_HEIGHT_DP = 50
    }

    private val suggestAds = mutableListOf<SuggestAd>()
    private var textColor: Int = Color.BLACK
    private var textColorStateList: ColorStateList? = null
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Copies the array into the adapter's own list, so later changes to the array are not seen,
     * then rebinds every row.
     */
    fun set(suggestAds: Array<SuggestAd>) {
        this.suggestAds.clear()
        this.suggestAds.addAll(suggestAds)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * The two setTextColor overloads replace each other: a single color clears the state list, and
     * a state list resets the single color to black.
     */
    fun setTextColor(textColor: Int) {
        this.textColor = textColor
        this.textColorStateList = null
    }

    fun setTextColor(textColors: ColorStateList?) {
        this.textColor = Color.BLACK
        this.textColorStateList = textColors
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(suggestAds[position], textColor, position, textColorStateList)
        // The item is looked up by the holder's position at click time, not the bound one, because
        // rows can move. The range check drops clicks made while the position is -1 or past a
        // shrunk list.
        holder.setOnClickListener {
            if (holder.adapterPosition < 0 || holder.adapterPosition >= suggestAds.size) {
                return@setOnClickListener
            }
            val suggestAd = suggestAds[holder.adapterPosition]
            onItemClickListener?.onItemClick(suggestAd)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.suggest_item_view, parent, false)
        val layoutParams = view.layoutParams
        val resources = parent.resources
        val density = resources.displayMetrics.density
        // Portrait rows fill the width and are 45 dp high, rounded up (density 2.625 gives
        // 118.125, so 119 px). Landscape rows take the screen width over 3.4, rounded down (1920
        // px gives 564 px), and are 50 dp high. Any other orientation keeps the layout's own
        // sizes.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ceil(SUGGEST_ITEM_PORTRAIT_HEIGHT_DP.toDouble() * density).toInt()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                layoutParams.width = floor(parent.resources.displayMetrics.widthPixels / 3.4F.toDouble()).toInt()
                layoutParams.height = ceil(SUGGEST_ITEM_LANDSCAPE_HEIGHT_DP.toDouble() * density).toInt()
            }
        }
        view.layoutParams = layoutParams
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return suggestAds.size
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val keywordTextView: AppCompatTextView = itemView.findViewById(R.id.suggest_keyword_text_view)
        private val rankTextView: AppCompatTextView = itemView.findViewById(R.id.suggest_rank_text_view)
        private val iconView: AppCompatImageView = itemView.findViewById(R.id.suggest_icon_view)
        private val adTagLayout: View = itemView.findViewById(R.id.ad_tag_layout)
        private var isViewRecycled = false

        init {
            // The ad tag stays hidden until bind sees an ad.
            adTagLayout.visibility = View.GONE
        }

        fun bind(
            suggestAd: SuggestAd,
            color: Int,
            position: Int,
            colorStateList: ColorStateList?
        ) {
            // A state list, when set, takes precedence over the single color.
            if (null == colorStateList) keywordTextView.setTextColor(color)
            else keywordTextView.setTextColor(colorStateList)
            keywordTextView.text = suggestAd.showKeyword
            // The rank is the one-based position at bind time.
            rankTextView.text = (position + 1).toString()
            val iconUrl = suggestAd.iconUrl
            isViewRecycled = false
            if (!Strings.isNullOrEmpty(iconUrl)) {
                // Loads the icon as a bitmap with 7 px rounded corners. Without a URL the image is
                // cleared, so a reused row does not keep an old icon.
                Glide
                    .with(itemView)
                    .asBitmap()
                    .load(iconUrl!!)
                    .transform(RoundedCorners(7))
                    .into(iconView)
            } else {
                iconView.setImageBitmap(null)
            }
            adTagLayout.visibility = if (suggestAd.isAd) View.VISIBLE else View.GONE
        }

        /**
         * Clears the row when RecyclerView recycles it, so nothing stale shows before the next
         * bind.
         */
        fun recycle() {
            keywordTextView.text = null
            iconView.setImageBitmap(null)
            adTagLayout.visibility = View.GONE
            isViewRecycled = true
        }

        fun setOnClickListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(listener)
        }
    }
}
