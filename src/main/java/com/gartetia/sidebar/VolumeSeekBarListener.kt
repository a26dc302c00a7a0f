/*
 * Sets an audio stream's volume when the user drags the seek bar, using the progress unchanged as
 * the volume index.
 */
package com.gartetia.sidebar

import android.media.AudioManager
import android.widget.SeekBar

class VolumeSeekBarListener(
    private val am: AudioManager,
    private val stream: Int
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
        sb: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        if (fromUser) {
            // A flags value of 0 asks for neither the system volume UI nor a sound.
            am.setStreamVolume(
                stream,
                progress,
                0
            )
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}

    override fun onStopTrackingTouch(sb: SeekBar) {}
}
