/*
 * Builds the flat list of rows behind a grid of stamps and feeds it to a RecyclerView. The list
 * holds an optional launch cell first, then stamps with banner and image ads woven in by count,
 * then a progress cell while more pages exist. setStamps rebuilds the list and addStamps appends a
 * page to it. Binding the progress cell calls onNextPage, so a listener can extend the list by
 * answering with addStamps. Every row inflates the same layout, and ViewHolder shows or hides its
 * child views by view type while loading images through ApiClient and a shared LruCache keyed by
 * thumbnail URL.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.common.collect.Lists
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.http.LoadingState
import com.zenvovan.keyboard.sdk.model.Gif
import com.zenvovan.keyboard.sdk.model.ImageData
import com.zenvovan.keyboard.sdk.util.ImageFormat
import com.zenvovan.keyboard.sdk.widget.GifImageView

import java.util.LinkedList

import kotlin.math.floor

class StampListAdapter(
    context: Context,
    showLaunchItem: Boolean) : RecyclerView.Adapter<StampListAdapter.ViewHolder>() {
    /**
     * Marker rows that carry no data; getItemViewType and the counting loops recognise them only
     * by their type.
     */
    inner class LaunchItem
    inner class ProgressItem

    private val apiClient = ApiClient.sharedInstance(context)
    private val bitmapCache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>(floor(Runtime.getRuntime().maxMemory() / 10.0).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    /**
     * When a launch cell exists it sits at index 0. A ProgressItem, when present, is always the
     * last entry, and addStamps relies on that.
     */
    private var items: ArrayList<Any?> = Lists.newArrayList()
    private val stamps: ArrayList<Stamp> = Lists.newArrayList()
    /**
     * These queues rotate through nextImageAd and nextBannerAd, so the same ads repeat in turn
     * along the list.
     */
    private val imageAds: LinkedList<ImageAd> = Lists.newLinkedList()
    private val bannerAds: LinkedList<BannerAd> = Lists.newLinkedList()
    private val launchItem: LaunchItem?

    fun addStamps(stamps: List<Stamp>, hasMoreItem: Boolean) {
        this@StampListAdapter.stamps.addAll(stamps)

        // The trailing progress cell is dropped first so the new stamps land after the old ones,
        // and a fresh progress cell is appended at the very end.
        val lastIndex = items.size - 1
        if (items.getOrNull(lastIndex) is ProgressItem) {
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }

        val previousItemCount = items.size

        // The recount rebuilds the same two counters setStamps ends with. Launch and image-ad
        // cells count toward itemCount, stamps count toward both counters, and banner cells count
        // toward neither, so ad spacing carries on unbroken across pages.
        var fillerStampItemCount = 0
        var itemCount = 0
        for (item in items) {
            if (item is LaunchItem || item is ImageAd) {
                ++itemCount
            } else if (item !is Stamp) {
                continue
            } else {
                ++itemCount
                ++fillerStampItemCount
            }
        }
        // A banner ad follows every 12th counted item, an image ad every 10th stamp
        for (stamp in stamps) {
            ++fillerStampItemCount
            ++itemCount

            items.add(stamp)

            // A banner is not counted but an image ad is. With no launch cell and both queues
            // filled, stamp 10 gets an image ad and itemCount becomes 11, so stamp 11 reaches 12
            // and is followed by a banner.
            if (!bannerAds.isEmpty() && itemCount % 12 == 0) {
                val bannerAd = nextBannerAd()
                items.add(bannerAd)
            }

            if (!imageAds.isEmpty() && fillerStampItemCount % 10 == 0) {
                val imageAd = nextImageAd()
                items.add(imageAd)
                ++itemCount
            }
        }
        if (hasMoreItem) {
            val progressItem = ProgressItem()
            items.add(progressItem)
        }
        // previousItemCount was taken after the progress cell was removed, so the inserted range
        // also covers the progress cell that was added again.
        notifyItemRangeInserted(previousItemCount, items.size - previousItemCount)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Any other entry, including null, maps to -1, and onBindViewHolder binds nothing for that
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is LaunchItem) {
            TYPE_LAUNCH_ITEM
        } else if (item is Stamp) {
            TYPE_ITEM
        } else if (item is BannerAd) {
            TYPE_BANNER_AD_ITEM
        } else if (item is ImageAd) {
            TYPE_IMAGE_AD_ITEM
        } else if (item is ProgressItem) {
            TYPE_PROGRESS_ITEM
        } else {
            -1
        }
    }

    fun hasAds(): Boolean {
        return !imageAds.isEmpty() || !bannerAds.isEmpty()
    }

    /**
     * The layout manager calls this to decide which positions fill a whole row and where column
     * counting restarts.
     */
    fun isMaxWidthItem(position: Int): Boolean {
        val viewType = getItemViewType(position)
        return viewType == TYPE_BANNER_AD_ITEM || viewType == TYPE_PROGRESS_ITEM
    }

    /**
     * The head ad is moved to the tail, so ads A, B and C are returned as A, B, C, A and so on. A
     * single ad is returned every time, and the result is null only when the queue is empty.
     */
    fun nextBannerAd(): BannerAd? {
        if (bannerAds.isEmpty()) {
            return null
        }
        val ad = bannerAds.poll()
        bannerAds.offer(ad)
        return ad
    }

    fun nextImageAd(): ImageAd? {
        if (imageAds.isEmpty()) {
            return null
        }
        val ad = imageAds.poll()
        imageAds.offer(ad)
        return ad
    }

    /**
     * Only the queues are replaced; rows already in the list keep their old ads until setStamps or
     * addStamps runs again.
     */
    fun setAds(ads: List<StampAd>) {
        imageAds.clear()
        bannerAds.clear()
        for (ad in ads) {
            if (ad is ImageAd) {
                imageAds.offer(ad)
            } else if (ad is BannerAd) {
                bannerAds.offer(ad)
            }
        }
    }

    /**
     * Nothing is redrawn here. The new value only sizes cells in updateLayoutParams the next time
     * a holder is bound.
     */
    fun setSpanCount(spanCount: Int) {
        this.spanCount = spanCount.toFloat()
    }

    fun setStamps(stamps: List<Stamp>?, hasMoreItem: Boolean) {
        // A null list makes checkNotNull throw IllegalStateException before anything is changed.
        checkNotNull(stamps)
        this@StampListAdapter.stamps.clear()
        this@StampListAdapter.stamps.addAll(stamps)

        var initializing = false
        // A list holding only the launch cell is still in its first state. In that case the new
        // rows are reported as an insertion after index 0 and the launch cell is not redrawn; any
        // other state triggers a full refresh.
        if (launchItem != null && items.size == 1) initializing = true

        if (!items.isEmpty()) items.clear()

        var itemCount = 0
        var fillerStampItemCount = 0

        if (launchItem != null) {
            items.add(launchItem)
            ++itemCount
        }
        for (stamp in stamps) {
            ++fillerStampItemCount
            ++itemCount

            items.add(stamp)

            if (!bannerAds.isEmpty() && itemCount % 12 == 0) {
                val bannerAd = nextBannerAd()
                items.add(bannerAd)
            }

            if (!imageAds.isEmpty() && fillerStampItemCount % 10 == 0) {
                val imageAd = nextImageAd()
                items.add(imageAd)
                ++itemCount
            }
        }
        if (hasMoreItem) {
            val progressItem = ProgressItem()
            items.add(progressItem)
        }

        if (initializing) notifyItemRangeInserted(1, items.size - 1)
        else notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_LAUNCH_ITEM -> holder.setLaunch()
            TYPE_ITEM -> holder.setStamp(items[position] as Stamp?)
            TYPE_BANNER_AD_ITEM -> holder.setBannerAd(items[position] as BannerAd?)
            TYPE_IMAGE_AD_ITEM -> holder.setImageAd(items[position] as ImageAd?)
            // This runs on every bind of the progress cell, so the listener can be called again
            // whenever the cell comes back into view before addStamps removes it.
            TYPE_PROGRESS_ITEM -> {
                holder.setProgress()
                stampListListener?.onNextPage()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // All view types share one layout. The holder makes each type different by toggling child
        // views and resizing itself.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.stamp_list_item_view, parent, false
        )
        return ViewHolder(itemView)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    /**
     * When this is null, clicks and paging requests are dropped.
     */
    var stampListListener: StampListListener? = null
    /**
     * The span count is stored as a Float so the division in updateLayoutParams keeps its fraction
     * until it is floored.
     */
    private var spanCount = StampListLayoutManager.SPAN_PORTRAIT_COUNT.toFloat()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The loading state decides what a tap does: SUCCESS reports the click, FAILURE retries
        // the load, and the other states ignore it.
        private var loadingState = LoadingState.EMPTY
        private var stamp: Stamp? = null

        private var ad: StampAd? = null

        private var bitmap: Bitmap? = null
        private var gif: Gif? = null

        private val launchImageView: AppCompatImageView = itemView.findViewById(R.id.stamp_list_item_launch_image_view)
        private val reloadImageView: AppCompatImageView = itemView.findViewById(R.id.stamp_list_item_reload_image_view)
        private val thumbImageView: GifImageView = itemView.findViewById(R.id.stamp_list_item_thumb_image_view)

        private val adTagLayout: View = itemView.findViewById(R.id.stamp_list_item_ad_tag_layout)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.stamp_list_item_progress_bar)

        private fun loadAdImage() {
            loadingState = LoadingState.LOADING
            reloadImageView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            // Each callback compares the returned ad with the holder's current ad and drops the
            // result if the holder has since been rebound to something else.
            apiClient?.getAdImage(ad, object: ApiClient.GetStampAdImageCallback {
                override fun onFailure(ad: StampAd?) {
                    if (ad != this@ViewHolder.ad) return
                    progressBar.visibility = View.GONE
                    loadingState = LoadingState.FAILURE
                    reloadImageView.visibility = View.VISIBLE
                }
                override fun onSuccess(ad: StampAd?, bitmap: Bitmap) {
                    if (ad != this@ViewHolder.ad) return
                    progressBar.visibility = View.GONE
                    // The ad tag only appears once the ad image has loaded successfully.
                    adTagLayout.visibility = View.VISIBLE
                    loadingState = LoadingState.SUCCESS
                    showBitmap(bitmap)
                }
            })
        }
        private fun loadStampThumbnail() {
            loadingState = LoadingState.LOADING
            reloadImageView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            // A cached thumbnail is shown at once, with the spinner dimmed to 0.4 alpha over it.
            // The network request still runs and replaces the image when it returns.
            val image = bitmapCache.get(stamp?.thumbnailURL)
            if (image != null) {
                thumbImageView.setImageBitmap(image)
                progressBar.alpha = 0.4f
            }

            apiClient?.getStampThumbnail(stamp, object: ApiClient.GetStampThumbnailImageCallback {
                override fun onFailure(stamp: Stamp?) {
                    if (stamp != this@ViewHolder.stamp) return
                    progressBar.visibility = View.GONE
                    loadingState = LoadingState.FAILURE
                    reloadImageView.visibility = View.VISIBLE
                }
                override fun onSuccess(stamp: Stamp?, imageData: ImageData) {
                    if (stamp != this@ViewHolder.stamp) return
                    // For a GIF, the small still bitmap is cached and shown as a placeholder, and
                    // the animation is then decoded asynchronously.
                    if (imageData.format == ImageFormat.GIF) {
                        if (bitmapCache.get(stamp?.thumbnailURL) == null) {
                            val thumbnailBitmap: Bitmap? = imageData.smallSizeBitmap
                            bitmapCache.put(stamp?.thumbnailURL, thumbnailBitmap)
                            // Cached bitmaps are never stored in the bitmap field, so recycle and
                            // showBitmap never recycle a bitmap that the cache still holds.
                            thumbImageView.setImageBitmap(thumbnailBitmap)
                            progressBar.alpha = 0.4f
                        }

                        // The state becomes SUCCESS before the animation arrives, so a tap can
                        // open the stamp while the GIF is still loading.
                        loadingState = LoadingState.SUCCESS
                        imageData.gif?.load { gif: Gif ->
                            // The holder may have been rebound while the GIF was loading
                            if (stamp != this@ViewHolder.stamp) {
                                gif.recycle()
                                return@load
                            }
                            progressBar.visibility = View.GONE
                            showGif(gif)
                        }
                    } else {
                        progressBar.visibility = View.GONE
                        loadingState = LoadingState.SUCCESS
                        showBitmap(imageData.bitmap)
                    }
                }
            })
        }
        private fun trackAdImpressions() {
            // The cast requires the inflated root view to be a ViewGroup.
            apiClient?.trackImpressions(ad, itemView as ViewGroup)
        }
        // Stamp, launch and image-ad cells become squares of screen width divided by span count;
        // at 1080 px and 4 spans each cell is 270 px. Banners and progress rows take the full
        // width, at 50 dp and 40 dp tall respectively, so at a density of 3 a banner is 150 px
        // tall.
        private fun updateLayoutParams() {
            val layoutParams = itemView.layoutParams
            val displayMetrics = itemView.resources.displayMetrics

            when (itemViewType) {
                TYPE_LAUNCH_ITEM, TYPE_ITEM -> {
                    layoutParams.width = floor(displayMetrics.widthPixels.toDouble() / spanCount).toInt()
                    layoutParams.height = floor(displayMetrics.widthPixels.toDouble() / spanCount).toInt()
                }
                TYPE_BANNER_AD_ITEM -> {
                    layoutParams.width = displayMetrics.widthPixels
                    layoutParams.height = floor(50.0 * displayMetrics.density).toInt()
                }
                TYPE_IMAGE_AD_ITEM -> {
                    layoutParams.width = floor(displayMetrics.widthPixels.toDouble() / spanCount).toInt()
                    layoutParams.height = floor(displayMetrics.widthPixels.toDouble() / spanCount).toInt()
                }
                TYPE_PROGRESS_ITEM -> {
                    layoutParams.width = displayMetrics.widthPixels
                    layoutParams.height = floor(40.0 * displayMetrics.density).toInt()
                }
            }
            itemView.layoutParams = layoutParams
        }

        // The image view is cleared before the owned bitmap and GIF are recycled, so the view
        // never draws a recycled bitmap.
        fun recycle() {
            stamp = null
            ad = null
            loadingState = LoadingState.EMPTY

            progressBar.visibility = View.GONE
            progressBar.alpha = 1f

            launchImageView.visibility = View.GONE

            thumbImageView.setImageBitmap(null)
            thumbImageView.visibility = View.GONE

            reloadImageView.visibility = View.GONE

            adTagLayout.visibility = View.GONE

            if (bitmap != null) {
                bitmap?.recycle()
                bitmap = null
            }
            if (gif != null) {
                gif?.recycle()
                gif = null
            }
        }

        // The holder sizes itself and registers the view for impression tracking before the image
        // request starts.
        fun setBannerAd(ad: BannerAd?) {
            this.ad = ad

            thumbImageView.visibility = View.VISIBLE
            updateLayoutParams()
            trackAdImpressions()

            loadAdImage()
        }
        fun setImageAd(ad: ImageAd?) {
            this.ad = ad

            thumbImageView.visibility = View.VISIBLE
            updateLayoutParams()
            trackAdImpressions()

            loadAdImage()
        }
        fun setLaunch() {
            launchImageView.visibility = View.VISIBLE
            updateLayoutParams()
        }
        fun setProgress() {
            progressBar.visibility = View.VISIBLE
            updateLayoutParams()
        }
        fun setStamp(stamp: Stamp?) {
            this.stamp = stamp

            thumbImageView.visibility = View.VISIBLE
            updateLayoutParams()

            loadStampThumbnail()
        }

        // The view is detached from the current image first, then any bitmap or GIF this holder
        // owns is recycled. The holder then takes ownership of the new image. showGif follows the
        // same order.
        private fun showBitmap(bitmap: Bitmap?) {
            thumbImageView.setImageBitmap(null)

            if (this.bitmap != null) {
                this.bitmap?.recycle()
                this.bitmap = null
            }
            if (this.gif != null) {
                this.gif?.recycle()
                this.gif = null
            }

            this.bitmap = bitmap
            thumbImageView.setImageBitmap(bitmap)
        }
        private fun showGif(gif: Gif?) {
            thumbImageView.setImageBitmap(null)

            if (this.bitmap != null) {
                this.bitmap?.recycle()
                this.bitmap = null
            }
            if (this.gif != null) {
                this.gif?.recycle()
                this.gif = null
            }

            this.gif = gif
            thumbImageView.setImageGif(gif)
        }

        init {
            launchImageView.visibility = View.GONE
            thumbImageView.visibility = View.GONE
            reloadImageView.visibility = View.GONE
            progressBar.visibility = View.GONE
            adTagLayout.visibility = View.GONE

            // Taps on the progress cell and on unknown types fall through and do nothing.
            itemView.setOnClickListener {
                when (itemViewType) {
                    TYPE_LAUNCH_ITEM -> if (stampListListener != null) stampListListener?.onClickLaunch()
                    TYPE_ITEM -> when (loadingState) {
                        LoadingState.SUCCESS -> if (stampListListener != null) stampListListener?.onClickStamp(stamp)
                        LoadingState.FAILURE -> loadStampThumbnail()
                        else -> Unit
                    }
                    TYPE_BANNER_AD_ITEM, TYPE_IMAGE_AD_ITEM -> when (loadingState) {
                        LoadingState.SUCCESS -> if (stampListListener != null) stampListListener?.onClickAd(ad)
                        LoadingState.FAILURE -> loadAdImage()
                        else -> Unit
                    }
                }
            }
        }
    }

    interface StampListListener {
        fun onClickAd(ad: StampAd?)
        fun onClickLaunch()
        fun onClickStamp(stamp: Stamp?)
        fun onNextPage()
    }

    companion object {
        /**
         * These are the view-type ids shared by getItemViewType, onBindViewHolder,
         * updateLayoutParams and the click handler.
         */
        private const val TYPE_ITEM = 0
        private const val TYPE_LAUNCH_ITEM = 1
        private const val TYPE_BANNER_AD_ITEM = 2
        private const val TYPE_IMAGE_AD_ITEM = 3
        private const val TYPE_PROGRESS_ITEM = 4
    }

    init {
        // Because this runs after the property initializers, items already exists, and the launch
        // cell becomes index 0 as setStamps expects.
        if (showLaunchItem) {
            launchItem = LaunchItem()
            items.add(launchItem)
        } else {
            launchItem = null
        }
    }
}
