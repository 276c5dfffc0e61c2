package kr.pelvara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import paging.Page

/**
 * A list whose newest rows are at the bottom. Pages are loaded off the UI thread, newest page
 * first; scrolling to the top loads the page before the oldest item loaded so far.
 * Each page lists its items newest first, so the last item of a page is the oldest one.
 */
class ReversedPageableListView<T>(context: Context, attrs: AttributeSet) : ListView(context, attrs) {

    private var next: ((T) -> (() -> Page<T>))? = null
    private var onLoaded: ((List<T>) -> Unit)? = null
    private var oldest: T? = null
    private var hasNext = false
    private var loading = false

    /**
     * Loads the first page, then a page through next(oldest item) whenever the top is reached
     * while the last page said more exist. onLoaded gets the items of each page, even an empty one.
     */
    fun load(first: () -> Page<T>, next: (T) -> (() -> Page<T>), onLoaded: (List<T>) -> Unit) {
        this.next = next
        this.onLoaded = onLoaded
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (firstVisibleItem == 0) loadNext()
            }
        })
        loadPage(first)
    }

    private fun loadNext() {
        val cursor = oldest ?: return
        if (loading || !hasNext) return
        loadPage(next!!(cursor))
    }

    private fun loadPage(loader: () -> Page<T>) {
        loading = true
        Single.fromCallable(loader)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                loading = false
                hasNext = page.hasNext
                if (page.items.isNotEmpty()) oldest = page.items.last()
                onLoaded!!(page.items)
            }, {
                loading = false
            })
    }
}
