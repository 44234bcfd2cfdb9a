/*
 * Turns scroll-state changes into position reports, using the same SnapHelper that does the
 * snapping to find the settled view.
 */
package com.meldavo.flashlight.listener

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Reports the adapter position of the view that snapHelper centres, each time it changes.
 */
class SnapOnScrollListener(
        private val snapHelper: SnapHelper,
        private val behavior: Behavior,
        private val onSnapPositionChangeListener: OnSnapPositionChangeListener
) : RecyclerView.OnScrollListener() {

    /** When the position is checked: once a scroll has settled. */
    enum class Behavior {
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    /**
     * The last reported position. It starts at NO_POSITION, so the first settled snap is always
     * reported, even when it is position 0.
     */
    private var snapPosition = RecyclerView.NO_POSITION

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
            // With no layout manager or no view to snap to, nothing is reported and snapPosition
            // keeps its old value.
            val layoutManager = recyclerView.layoutManager ?: return
            val snapView = snapHelper.findSnapView(layoutManager) ?: return
            val position = layoutManager.getPosition(snapView)
            // A scroll that settles on the same item does not notify. For example, a short drag
            // from position 3 that ends on 3 again.
            if (position != snapPosition) {
                snapPosition = position
                onSnapPositionChangeListener.onSnapPositionChange(position)
            }
        }
    }
}
