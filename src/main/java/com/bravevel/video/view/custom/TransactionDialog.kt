/*
 * Full-screen, non-cancelable picker for choosing between a fade-in and a fade-out transition. The
 * type passed in is shown with a tick. Tapping either option reports that choice to the listener
 * and then closes the dialog.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bravevel.video.R
import com.bravevel.video.model.TransactionType

class TransactionDialog(
    private val type: TransactionType,
    context: Context,
    private val listener: ITransactionType
) : Dialog(context) {

    interface ITransactionType {
        fun onResultOK(type: TransactionType)
    }

    init {
        // Back and outside taps don't close it, so choosing one of the two options is the only way
        // out.
        setCancelable(false)
        setContentView(R.layout.dialog_transaction_type)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The window fills the screen with a transparent background, so the layout provides all of
        // the visible backdrop.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvFadeIn)?.apply {
            setOnClickListener {
                // The listener is called before dismiss(), so it runs while the dialog is still
                // showing.
                listener.onResultOK(TransactionType.FADE_IN)
                dismiss()
            }
        }

        findViewById<TextView>(R.id.tvFadeOut)?.apply {
            setOnClickListener {
                listener.onResultOK(TransactionType.FADE_OUT)
                dismiss()
            }
        }

        findViewById<ImageView>(R.id.imgTickFI)?.apply {
            // Each tick is shown only when its option matches the current type. Any other type
            // hides both ticks.
            visibility = if (type == TransactionType.FADE_IN) View.VISIBLE else View.INVISIBLE
        }

        findViewById<ImageView>(R.id.imgTickFO)?.apply {
            visibility = if (type == TransactionType.FADE_OUT) View.VISIBLE else View.INVISIBLE
        }
    }
}
