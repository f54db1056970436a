/*
 * Edits one mark's start and end, in milliseconds, in 100 ms steps. The bounds come from
 * neighbouring marks and the video duration. Init makes the dialog full screen and not cancelable,
 * computes the bounds, then wires the buttons. Moving the start resets the end's lower bound, and
 * moving the end resets the start's upper bound, so the two cannot cross. Done passes the edited
 * pair to the listener, while delete calls onDelete, and each then dismisses.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bravevel.video.R
import com.bravevel.video.model.Mark
import java.text.DecimalFormat
import java.util.ArrayList

class EditMarkDialog(
    context: Context,
    private val mark: Mark?,
    private val listMarks: ArrayList<Mark>,
    private val duration: Int,
    private val listener: IChangeMark
) : Dialog(context) {
    /**
     * Limits in milliseconds. Each step must land strictly inside them.
     */
    private var minValueStart: Int = 0
    private var maxValueStart: Int = 0
    private var minValueEnd: Int = 0
    private var maxValueEnd: Int = 0
    /**
     * Working copies of the mark's times. They are sent out only when done is tapped.
     */
    private var mStartMark: Int = 0
    private var mEndMark: Int = 0
    private lateinit var decimalFormat: DecimalFormat

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_edit_mark)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Shows seconds with at most one decimal, for example 2100 ms as 2.1 and 12000 ms as 12.
        decimalFormat = DecimalFormat("##.#")
        getLimitValue()
        initViews()
    }

    private fun getLimitValue() {
        minValueStart = 0
        maxValueStart = duration
        maxValueEnd = duration
        // With no mark the dialog closes, and initViews then wires nothing.
        if (mark == null) {
            dismiss()
            return
        }
        for (mark in listMarks) {
            // Keeps the end of the last mark in list order that ends before this start. An end of
            // 0 means no end and is skipped.
            if (mark.endMark < this.mark!!.startMark && mark.endMark != 0) {
                minValueStart = mark.endMark
            }

            // A set end caps the start. With no end, the start is capped by the nearest later
            // mark's start.
            if (this.mark.endMark != 0) {
                maxValueStart = this.mark.endMark
            } else if (mark.startMark > this.mark.startMark && mark.startMark < maxValueStart) {
                maxValueStart = mark.startMark
            }

            // Assigned only inside the loop, so with an empty list minValueEnd stays 0.
            minValueEnd = this.mark.startMark
            // The end may not pass the start of the next mark.
            if (mark.startMark > this.mark.endMark && mark.startMark < maxValueEnd) {
                maxValueEnd = mark.startMark
            }
        }

        Log.d(
            "EDIT_MARK",
            "minValueStart = $minValueStart, maxValueStart = $maxValueStart, minValueEnd = $minValueEnd, maxValueEnd = $maxValueEnd"
        )
    }

    private fun initViews() {
        if (mark != null) {
            mStartMark = mark.startMark
            mEndMark = mark.endMark

            findViewById<TextView>(R.id.actvStartTime)?.text =
                decimalFormat.format(mark.startMark.toFloat() / 1000)
            findViewById<TextView>(R.id.actvEndTime)?.text =
                decimalFormat.format(mark.endMark.toFloat() / 1000)

            findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
                dismiss()
            }

            findViewById<ImageView>(R.id.iv_done)?.setOnClickListener {
                // Only this path returns the edited times. Close discards them.
                listener.onMarkChane(Mark(mStartMark, mEndMark))
                dismiss()
            }

            findViewById<Button>(R.id.btnDeleteMark)?.setOnClickListener {
                listener.onDelete()
                dismiss()
            }

            findViewById<Button>(R.id.btnDecreaseStart)?.setOnClickListener {
                // The second test is strict. With a minimum of 2000, a start of 2300 steps to 2200
                // and then 2100, after which 2000 > 2000 fails and a toast is shown.
                if (mStartMark > minValueStart && mStartMark - 100 > minValueStart) {
                    mStartMark -= 100
                    findViewById<TextView>(R.id.actvStartTime)?.text =
                        decimalFormat.format(mStartMark.toFloat() / 1000)
                    // The end may no longer go below the new start.
                    minValueEnd = mStartMark
                } else {
                    Toast.makeText(context, "編集できない。", Toast.LENGTH_LONG).show()
                }
            }

            findViewById<Button>(R.id.btnIncreseStart)?.setOnClickListener {
                if (mStartMark < maxValueStart && mStartMark + 100 < maxValueStart) {
                    mStartMark += 100
                    findViewById<TextView>(R.id.actvStartTime)?.text =
                        decimalFormat.format(mStartMark.toFloat() / 1000)
                    minValueEnd = mStartMark
                } else {
                    Toast.makeText(context, "編集できない。", Toast.LENGTH_LONG).show()
                }
            }


            findViewById<Button>(R.id.btnDecreaseEnd)?.setOnClickListener {
                // A mark with an end of 0 has no end to edit. The test reads the original mark,
                // not mEndMark.
                if (mark.endMark == 0) {
                    return@setOnClickListener
                }

                if (mEndMark > minValueEnd && mEndMark - 100 > minValueEnd) {
                    mEndMark -= 100
                    findViewById<TextView>(R.id.actvEndTime)?.text =
                        decimalFormat.format(mEndMark.toFloat() / 1000)
                    // The start may no longer rise past the new end.
                    maxValueStart = mEndMark
                } else {
                    Toast.makeText(context, "編集できない。", Toast.LENGTH_LONG).show()
                }
            }

            findViewById<Button>(R.id.btnIncreaseEnd)?.setOnClickListener {
                if (mark.endMark == 0) {
                    return@setOnClickListener
                }

                if (mEndMark < maxValueEnd && mEndMark + 100 < maxValueEnd) {
                    mEndMark += 100
                    findViewById<TextView>(R.id.actvEndTime)?.text =
                        decimalFormat.format(mEndMark.toFloat() / 1000)
                    maxValueStart = mEndMark
                } else {
                    Toast.makeText(context, "編集できない。", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    interface IChangeMark {
        fun onMarkChane(mark: Mark)

        fun onDelete()
    }

}
