/*
 * Smooth scroller that centres its target view instead of aligning one of its edges.
 */
package com.meldavo.flashlight.manager

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Scrolls until the target's centre meets the centre of the list.
 */
class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {

    /**
     * For example, a box of 0..1000 and a view of 700..900 give 500 - 800 = -300, a 300 px move
     * toward the start. snapPreference is ignored.
     */
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
            (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
}
