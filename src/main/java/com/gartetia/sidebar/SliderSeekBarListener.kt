/*
 * Passes seek bar moves made by the user to onChange, shifted by min; progress changes made in
 * code are ignored.
 */
package com.gartetia.sidebar

import android.widget.SeekBar

class SliderSeekBarListener(
    private val min: Int,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
        sb: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        if (fromUser) {
            // With min 10, progress 5 arrives as 15.
            onChange(progress + min)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}

    override fun onStopTrackingTouch(sb: SeekBar) {}
}
