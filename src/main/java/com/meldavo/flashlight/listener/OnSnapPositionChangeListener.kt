/*
 * Callback that receives the adapter position of a newly snapped item.
 */
package com.meldavo.flashlight.listener

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
