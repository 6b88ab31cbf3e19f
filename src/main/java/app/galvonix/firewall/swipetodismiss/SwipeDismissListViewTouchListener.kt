package app.galvonix.firewall.swipetodismiss

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AbsListView
import android.widget.ListView
import kotlin.math.abs

/**
 * Lets the rows of a ListView be swiped away: a row dragged sideways past a third of its width
 * slides out, then callbacks.onDismiss gets the positions of the rows that went, from high to low.
 */
class SwipeDismissListViewTouchListener(private val listView: ListView?, private val callbacks: DismissCallbacks) : View.OnTouchListener {

    interface DismissCallbacks {
        fun canDismiss(position: Int): Boolean
        fun onDismiss(listView: ListView?, reverseSortedPositions: IntArray?)
    }

    private val slop = if (listView == null) 0 else ViewConfiguration.get(listView.context).scaledTouchSlop
    private var paused = false
    private var downX = 0f
    private var downY = 0f
    private var downView: View? = null
    private var downPosition = ListView.INVALID_POSITION
    private var swiping = false
    // rows sliding out, and the positions of those that are out
    private var animating = 0
    private val dismissed = ArrayList<Int>()
    private val dismissedViews = ArrayList<View>()

    /**
     * Holds swipes back while the list scrolls.
     */
    fun makeScrollListener() = object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val list = listView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (paused) return false
                val position = list.pointToPosition(event.x.toInt(), event.y.toInt())
                if (position == ListView.INVALID_POSITION || !callbacks.canDismiss(position)) return false
                downView = list.getChildAt(position - list.firstVisiblePosition)
                downPosition = position
                downX = event.x
                downY = event.y
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                val view = downView ?: return false
                val dx = event.x - downX
                if (!swiping && abs(dx) > slop && abs(dx) > abs(event.y - downY)) {
                    swiping = true
                    list.requestDisallowInterceptTouchEvent(true)
                    // the list no longer takes this gesture for a tap or a scroll
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    list.onTouchEvent(cancel)
                    cancel.recycle()
                }
                if (swiping) {
                    view.translationX = dx
                    view.alpha = 1f - minOf(1f, abs(dx) / view.width)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val view = downView ?: return false
                val wasSwiping = swiping
                val dx = event.x - downX
                downView = null
                swiping = false
                if (wasSwiping && event.actionMasked == MotionEvent.ACTION_UP && abs(dx) > view.width / 3) {
                    val position = downPosition
                    animating++
                    view.animate().translationX(if (dx > 0) view.width.toFloat() else -view.width.toFloat()).alpha(0f)
                            .setDuration(ANIMATION_MS).withEndAction { slidOut(view, position) }
                } else {
                    view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_MS)
                }
                return wasSwiping
            }
        }
        return false
    }

    private fun slidOut(view: View, position: Int) {
        dismissed.add(position)
        dismissedViews.add(view)
        if (--animating > 0) return
        val positions = dismissed.sortedDescending().toIntArray()
        dismissed.clear()
        callbacks.onDismiss(listView, positions)
        // the rows' views are reused for other rows
        dismissedViews.forEach {
            it.translationX = 0f
            it.alpha = 1f
        }
        dismissedViews.clear()
    }

    companion object {
        private const val ANIMATION_MS = 200L
    }
}
