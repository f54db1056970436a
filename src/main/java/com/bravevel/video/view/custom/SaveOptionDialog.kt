/*
 * Full-screen, non-cancelable dialog with save-to-device and save-and-share choices, each reported
 * through ISaveOptions. Cancel dismisses without calling the listener.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView

import com.bravevel.video.R

class SaveOptionDialog(
    context: Context,
    private val listener: ISaveOptions
) : Dialog(context) {

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_save_options)
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvCancelSave)?.setOnClickListener {
            dismiss()
        }
        // The listener runs before dismiss, so its work starts while the dialog is still showing.
        // If it throws, dismiss is never reached.
        findViewById<TextView>(R.id.tvSaveVideo)?.setOnClickListener {
            listener.onSaveToDevice()
            dismiss()
        }
        findViewById<TextView>(R.id.tvShare)?.setOnClickListener {
            listener.onSaveAndShare()
            dismiss()
        }
    }

    interface ISaveOptions {
        fun onSaveToDevice()
        fun onSaveAndShare()
    }
}
