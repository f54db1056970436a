/*
 * Draws the track and the selected span, and maps touches to pin indexes. xOf turns an index into
 * a pixel and indexAt turns a pixel back into an index, both inset by pinRadius so the pins'
 * circles fit. On touch down the nearer pin is chosen, and later moves and the lift set that pin,
 * never past the other one.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A bar with a left and a right pin, each at an index from 0 to 100 (percent of the clip). The
 * user drags the pin nearer the finger; the listener hears every change.
 */
class RangeSlider(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var leftPinIndex = 0
    private var rightPinIndex = 100
    private var draggingLeft = true
    private var listener: ((RangeSlider, Int, Int, String, String) -> Unit)? = null
    private val paint = Paint().apply { strokeWidth = 8f }
    private val pinRadius get() = 12 * resources.displayMetrics.density

    fun setRangeChangeListener(listener: (view: RangeSlider, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String, rightPinValue: String) -> Unit) {
        this.listener = listener
    }

    /**
     * With a width of 524 and a pinRadius of 12, the track is 500 pixels, so index 50 sits at 12 +
     * 250 = 262.
     */
    private fun xOf(index: Int) = pinRadius + index * (width - 2 * pinRadius) / 100

    private fun indexAt(x: Float): Int {
        // Before layout the track would be zero or negative, so it counts as 1 pixel to avoid
        // dividing by it.
        val track = (width - 2 * pinRadius).takeIf { it > 0 } ?: 1f
        return ((x - pinRadius) * 100 / track).toInt().coerceIn(0, 100)
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.GRAY
        canvas.drawLine(pinRadius, y, width - pinRadius, y, paint)
        paint.color = Color.YELLOW
        canvas.drawLine(xOf(leftPinIndex), y, xOf(rightPinIndex), y, paint)
        canvas.drawCircle(xOf(leftPinIndex), y, pinRadius, paint)
        canvas.drawCircle(xOf(rightPinIndex), y, pinRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = indexAt(event.x)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A tie goes to the left pin, so when both pins share an index a drag first moves the
            // left one.
            draggingLeft = Math.abs(event.x - xOf(leftPinIndex)) <= Math.abs(event.x - xOf(rightPinIndex))
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE || event.actionMasked == MotionEvent.ACTION_UP) {
            if (draggingLeft) leftPinIndex = index.coerceAtMost(rightPinIndex) else rightPinIndex = index.coerceAtLeast(leftPinIndex)
            invalidate()
            listener?.invoke(this, leftPinIndex, rightPinIndex, "$leftPinIndex%", "$rightPinIndex%")
        }
        return true
    }
}
