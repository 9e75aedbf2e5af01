/*
 * Supplies the stamp pager's pages: page 0 is the stamp list, and each following page shows one
 * recommend's stamps in a newly built StampListView. StampView calls setRecommends() after a fetch
 * and reset() on hide, and both trigger a full rebuild because every page reports POSITION_NONE.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class StampViewPagerAdapter : PagerAdapter() {
    private var recommends: List<Recommend>? = null

    private var eventListener: StampEventListener? = null

    // Page 0 is the stamp list; the following pages map to the recommends.
    private fun getRecommendAt(position: Int): Recommend? =
            if (position != 0 && recommends != null) {
                // E.g. with three recommends, position 2 returns recommends[1].
                recommends!![position - 1]
            } else null

    override fun getCount(): Int {
        // One page always exists for the list, so three recommends give four pages and a null list
        // gives one.
        return (recommends?.size ?: 0) + 1
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // instantiateItem returns the page view itself as the key object.
        return view === item
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val stampListView = StampListView(context)
        stampListView.setEventListener(eventListener)
        val recommend = getRecommendAt(position)
        if (recommend == null) {
            // The first page loads the full stamp list; every other page shows only its
            // recommend's stamps.
            stampListView.setFirstTab(true)
            stampListView.loadList()
        } else {
            stampListView.setFirstTab(false)
            stampListView.setRecommends(recommend.stamps)
        }
        container.addView(stampListView)
        return stampListView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun getItemPosition(item: Any): Int {
        // Reporting POSITION_NONE makes the pager destroy and recreate every page on
        // notifyDataSetChanged, so new recommends never appear in stale pages.
        return POSITION_NONE
    }

    fun reset() {
        recommends = null
        notifyDataSetChanged()
    }

    fun setEventListener(eventListener: StampEventListener?) {
        this.eventListener = eventListener
    }

    fun setRecommends(recommends: List<Recommend>?) {
        this.recommends = recommends
        notifyDataSetChanged()
    }
}
