/*
 * Non-cancelable, full-screen dialog for choosing a start and end within an audio track of
 * totalDuration. A ranged seek bar runs from 0 to totalDuration, and while it is dragged, two
 * labels show both ends formatted by VideoUtils.secToTime. Confirming passes those label texts,
 * not the raw numbers, to the listener and closes the dialog. Closing with the other button ends
 * the dialog without calling the listener.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.guilhe.views.SeekBarRangedView
import com.bravevel.video.R
import com.bravevel.video.model.VideoUtils

class TrimAudioDialog(context: Context, private val totalDuration: Long, private val listener: ITrimListener) : Dialog(context) {

    interface ITrimListener {
        fun onTrimAudio(startTime: String, endTime: String)
    }

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_trim_audio)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        findViewById<SeekBarRangedView>(R.id.sbrvVideoTrim)?.apply {
            setMinValue(0f)
            // The slider values use the same unit as totalDuration, since that is both its maximum
            // and the value formatted for the end label.
            setMaxValue(totalDuration.toFloat())
        }
        findViewById<TextView>(R.id.actvStartTime)?.apply {
            // Before any drag the labels show the full range, 0 to totalDuration, and that is what
            // Done reports if the slider is never moved.
            text = VideoUtils.secToTime(0)
        }
        findViewById<TextView>(R.id.actvEndTime)?.apply {
            text = VideoUtils.secToTime(totalDuration)
        }
        findViewById<SeekBarRangedView>(R.id.sbrvVideoTrim)?.apply {
            setOnSeekBarRangedChangeListener(object : SeekBarRangedView.OnSeekBarRangedChangeListener {
                override fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                    this@TrimAudioDialog.findViewById<TextView>(R.id.actvStartTime)?.apply {
                        // The float range values are truncated by toLong before formatting, so any
                        // fractional part is dropped.
                        text = VideoUtils.secToTime(minValue.toLong())
                    }
                    this@TrimAudioDialog.findViewById<TextView>(R.id.actvEndTime)?.apply {
                        text = VideoUtils.secToTime(maxValue.toLong())
                    }
                }

                // The labels are already kept current while dragging, so nothing more is needed
                // when a drag ends.
                override fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float) {}
            })
        }
        findViewById<ImageView>(R.id.iv_close)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
        findViewById<ImageView>(R.id.iv_done)?.apply {
            setOnClickListener {
                // Each argument is read back from its label. If a label view is missing, the safe
                // call yields null, and toString gives the text "null".
                listener.onTrimAudio(
                    this@TrimAudioDialog.findViewById<TextView>(R.id.actvStartTime)?.text.toString(),
                    this@TrimAudioDialog.findViewById<TextView>(R.id.actvEndTime)?.text.toString()
                )
                dismiss()
            }
        }
    }
}
