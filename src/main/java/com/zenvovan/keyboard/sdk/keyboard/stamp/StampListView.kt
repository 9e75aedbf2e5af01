/*
 * A LinearLayout that shows a paged grid of stamps fetched through ApiClient, loading ads before
 * the stamps are shown. loadList, which is also wired to the reload button, fetches ads and then
 * page 0 through loadPage. After that, the adapter's onNextPage callback drives loadNextPage,
 * which appends pages using lastResult and the stored query. loadingState ensures only one request
 * runs at a time, and the span count follows screen orientation and is pushed to both the layout
 * manager and the adapter. The adapter stays null until setFirstTab is called, and until then
 * loaded stamps and ads are not displayed.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.http.LoadingState

class StampListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val apiClient: ApiClient?
    private val recyclerView: RecyclerView
    private val progressBar: ProgressBar
    private val reloadButton: AppCompatImageView
    private val queryEditText: AppCompatEditText

    private var eventListener: StampEventListener? = null
    private var layoutManager: StampListLayoutManager? = null
    private var adapter: StampListAdapter? = null

    /**
     * replaceStamps stores the caller's list itself, so later appendStamps calls add to that same
     * list object; pages appended while this is null reach only the adapter.
     */
    private var stamps: MutableList<Stamp>? = null

    /**
     * Stored by loadPage and reused by loadNextPage so that later pages match the first; loadList
     * always passes null.
     */
    private var query: String? = null
    /**
     * Null until the first successful page load, and both onNextPage and loadNextPage require it
     * for paging.
     */
    private var lastResult: ApiClient.Result? = null
    /**
     * Stays 0 until updateSpanCount runs, and keeps its previous value for any orientation other
     * than portrait or landscape.
     */
    private var spanCount = 0
    private var loadingState: LoadingState? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.stamp_list_view, this)
        loadingState = LoadingState.EMPTY
        apiClient = ApiClient.sharedInstance(context)

        recyclerView = findViewById(R.id.stamp_list_recycler_view)

        progressBar = findViewById(R.id.stamp_list_progress_bar)
        progressBar.setVisibility(GONE)

        reloadButton = findViewById(R.id.stamp_list_reload_button)
        reloadButton.setVisibility(GONE)
        reloadButton.setOnClickListener(OnClickListener { loadList() })

        queryEditText = findViewById(R.id.stamp_list_query_edit_text)

        updateSpanCount(resources.configuration)

        layoutManager = StampListLayoutManager(context)
        layoutManager!!.setSpanCount(spanCount)
        recyclerView.setLayoutManager(layoutManager)
    }

    /**
     * While the query field has focus, every touch on this view, including touches on the field
     * itself, is consumed here and reaches no child.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (queryEditText.hasFocus()) {
            // Intercept touch events so that children can't receive it.
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * The query field is hidden whatever the argument is. Each call builds a fresh adapter and
     * listener, and the span count is pushed to that new adapter.
     */
    fun setFirstTab(isFirstTab: Boolean) {
        // Trong trường hợp này, không cho phép người dùng tự ý tìm kiếm.
        queryEditText.setVisibility(GONE)
        adapter = StampListAdapter(getContext(), isFirstTab)
        adapter!!.stampListListener = object : StampListAdapter.StampListListener {
            override fun onNextPage() {
                // In the LOADING and EMPTY states nothing happens, so reaching the end during a
                // load or before the first load sends no request. In the FAILURE state, the next
                // onNextPage retries.
                when (loadingState) {
                    LoadingState.FAILURE, LoadingState.SUCCESS -> if (lastResult != null) {
                        // Chỉ load thêm page sau khi load xong page trước đó
                        loadNextPage()
                    }
                    else -> {}
                }
            }

            override fun onClickStamp(stamp: Stamp?) {
                if (eventListener != null) {
                    eventListener!!.onClickStamp(stamp)
                }
            }

            override fun onClickLaunch() {
                if (eventListener != null) {
                    eventListener!!.onClickLaunch()
                }
            }

            override fun onClickAd(ad: StampAd?) {
                if (eventListener != null) {
                    eventListener!!.onClickAd(ad)
                }
            }
        }
        updateSpanCount(resources.configuration)
        if (layoutManager != null) {
            layoutManager!!.adapter = adapter
        }
        recyclerView.setAdapter(adapter)
    }

    /**
     * Loads ads only when the adapter has none, then loads page 0 with no query, which replaces
     * the whole list.
     */
    fun loadList() {
        if (adapter != null && adapter!!.hasAds()) {
            // Ads đã load xong, không cần load nữa
            loadPage(null)
        } else {
            // Tải xong ad trước khi hiển thị các stamp
            loadAds(Runnable { loadPage(null) })
        }
    }

    /**
     * Restores the adapter that onDetachedFromWindow removed, as long as this view still holds
     * one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (recyclerView.getAdapter() == null && adapter != null) {
            if (layoutManager != null) {
                layoutManager!!.adapter = adapter
            }
            recyclerView.setAdapter(adapter)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSpanCount(newConfig)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (layoutManager != null) {
            layoutManager!!.adapter = null
        }
        recyclerView.setAdapter(null)
    }

    fun setEventListener(eventListener: StampEventListener?) {
        this.eventListener = eventListener
    }

    /**
     * The ad request finishes before the given stamps replace the list, and the list is marked as
     * having no next page.
     */
    fun setRecommends(recommends: MutableList<Stamp>?) {
        loadAds(Runnable { replaceStamps(recommends, false) })
    }

    fun updateSpanCount(newConfig: Configuration) {
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> spanCount = StampListLayoutManager.SPAN_PORTRAIT_COUNT
            Configuration.ORIENTATION_LANDSCAPE -> spanCount = StampListLayoutManager.SPAN_LANDSCAPE_COUNT
        }

        if (layoutManager != null) {
            layoutManager!!.setSpanCount(spanCount)
        }

        if (adapter != null) {
            adapter!!.setSpanCount(spanCount)
        }
    }

    private fun appendStamps(stamps: MutableList<Stamp>, hasNextPage: Boolean) {
        if (this.stamps != null) {
            this.stamps!!.addAll(stamps)
        }
        if (adapter != null) {
            adapter!!.addStamps(stamps, hasNextPage)
        }
    }

    private fun replaceStamps(stamps: MutableList<Stamp>?, hasNextPage: Boolean) {
        this.stamps = stamps
        if (adapter != null) {
            adapter!!.setStamps(stamps, hasNextPage)
        }
    }

    /**
     * The package name falls back to the default text when there is no listener or the listener
     * returns null.
     */
    private fun loadAds(onDone: Runnable?) {
        var packageName = "Unknown package name"
        if (eventListener != null) {
            packageName = eventListener!!.packageName ?: packageName
        }

        progressBar.setVisibility(VISIBLE)
        reloadButton.setVisibility(GONE)

        if (apiClient != null) {
            apiClient.getAd(packageName, object : ApiClient.GetAdCallback {
                override fun onSuccess(ads: List<StampAd>) {
                    progressBar.setVisibility(GONE)

                    if (adapter != null) {
                        adapter!!.setAds(ads)
                    }

                    // onDone also runs on failure, so the stamp load goes ahead even when no ads
                    // arrive.
                    if (onDone != null) {
                        onDone.run()
                    }
                }

                override fun onFailure() {
                    progressBar.setVisibility(GONE)

                    if (onDone != null) {
                        onDone.run()
                    }
                }
            })
        }
    }

    /**
     * Always requests page 0; the progress bar and the LOADING state cover the whole request.
     */
    private fun loadPage(query: String?) {
        this.query = query

        progressBar.setVisibility(VISIBLE)
        reloadButton.setVisibility(GONE)
        loadingState = LoadingState.LOADING

        if (apiClient != null) {
            apiClient.getList(0, query, object : ApiClient.GetListCallback {
                override fun onSuccess(result: ApiClient.Result, stamps: MutableList<Stamp>) {
                    progressBar.setVisibility(GONE)

                    loadingState = LoadingState.SUCCESS
                    lastResult = result
                    replaceStamps(stamps, result.hasNextPage())
                }

                override fun onFailure() {
                    progressBar.setVisibility(GONE)
                    // The reload button appears only when the adapter is empty, so items already
                    // shown stay visible without it.
                    reloadButton.setVisibility(if (adapter!!.getItemCount() > 0) GONE else VISIBLE)

                    loadingState = LoadingState.FAILURE
                }
            })
        }
    }

    /**
     * Runs without the progress bar. Pages are numbered from lastResult.nextPage(), and the query
     * stays the one stored by loadPage.
     */
    private fun loadNextPage() {
        if (lastResult == null || !lastResult!!.hasNextPage()) {
            // Không còn page tiếp theo
            return
        }

        loadingState = LoadingState.LOADING

        if (apiClient != null) {
            apiClient.getList(lastResult!!.nextPage(), query, object : ApiClient.GetListCallback {
                override fun onSuccess(result: ApiClient.Result, stamps: MutableList<Stamp>) {
                    loadingState = LoadingState.SUCCESS
                    lastResult = result
                    appendStamps(stamps, result.hasNextPage())
                }

                override fun onFailure() {
                    // Setting FAILURE lets the next onNextPage retry this same page, because
                    // lastResult is unchanged.
                    loadingState = LoadingState.FAILURE
                }
            })
        }
    }
}
