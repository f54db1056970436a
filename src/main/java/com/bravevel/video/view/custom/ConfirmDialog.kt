/*
 * A full-screen, non-cancelable confirmation dialog that shows a message and reports the choice
 * through IConfirm. The type is read once during construction and decides whether the cancel
 * button and its divider appear. The default of 2, like any value other than 1, shows both
 * buttons.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bravevel.video.R

/**
 * type is a var, but changing it after construction does nothing, since visibility is set only in
 * init.
 */
class   ConfirmDialog(private val message: String, context: Context, var type: Int = 2, private val listener: IConfirm) : Dialog(context) {

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_confirm)
        val window = window
        if (window != null) {
            val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
            window.setLayout(matchParent, matchParent)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvMessage)?.text = message
        // Type 1 shows only the OK button
        if (type ==1){
            findViewById<Button>(R.id.tvCancel).visibility = View.GONE
            findViewById<View>(R.id.lineVertical).visibility = View.GONE
        }else{
            findViewById<Button>(R.id.tvCancel).visibility = View.VISIBLE
            findViewById<View>(R.id.lineVertical).visibility = View.VISIBLE
        }

        // Cancel dismisses before calling onCancel, while OK calls onResultOK first and dismisses
        // after it.
        findViewById<Button>(R.id.tvCancel)?.setOnClickListener {
            dismiss()
            listener.onCancel()
        }
        findViewById<Button>(R.id.tvOk)?.setOnClickListener {
            listener.onResultOK()
            dismiss()
        }
    }


    interface IConfirm {
        fun onCancel()
        fun onResultOK()
    }

}
