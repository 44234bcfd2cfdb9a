/*
 * Attaches snapHelper to the list and adds a SnapOnScrollListener built on that same helper, so
 * snapping and reports of the snapped position are set up in one call.
 */
package com.meldavo.flashlight.extension

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.meldavo.flashlight.listener.OnSnapPositionChangeListener
import com.meldavo.flashlight.listener.SnapOnScrollListener

fun RecyclerView.attachSnapHelperWithListener(
        snapHelper: SnapHelper,
        behavior: SnapOnScrollListener.Behavior,
        onSnapPositionChangeListener: OnSnapPositionChangeListener
) {
    snapHelper.attachToRecyclerView(this)
    addOnScrollListener(SnapOnScrollListener(snapHelper, behavior, onSnapPositionChangeListener))
}
