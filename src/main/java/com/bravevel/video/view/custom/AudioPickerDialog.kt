/*
 * A full-screen, non-cancelable dialog with a transparent window background that offers two
 * choices. Tapping either choice calls the matching IAudioPicker method and then closes the
 * dialog, while the cancel view only closes it.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.bravevel.video.R

class AudioPickerDialog(context: Context, private val listener: IAudioPicker) : Dialog(context) {

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_audio_picker)
        val window = window
        if (window != null) {
            val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
            window.setLayout(matchParent, matchParent)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvCancel)?.setOnClickListener {
            dismiss()
        }
        // The listener runs before dismiss, so the callback runs while the dialog is still
        // showing.
        findViewById<TextView>(R.id.tvMusic)?.setOnClickListener {
            listener.onMusic()
            dismiss()
        }
        findViewById<TextView>(R.id.tvMp4)?.setOnClickListener {
            listener.onMP4()
            dismiss()
        }
    }


    interface IAudioPicker {
        fun onMusic()
        fun onMP4()
    }

}
