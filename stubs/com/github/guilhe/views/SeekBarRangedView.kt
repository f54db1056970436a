// Stand-in for SeekBarRangedView (com.github.guilhe:seekbar-ranged-view is not served): a bar with
// a min thumb and a max thumb between the given min and max values. The user drags the thumb
// nearer the finger; the listener hears onChanging while it moves and onChanged when it is let go.
package com.github.guilhe.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Maps values to x positions along a track inset by one thumb radius at each end. On ACTION_DOWN
 * it picks whichever thumb is nearer the finger. On each move or release it clamps that thumb so
 * min never passes max, then redraws and tells the listener. Each setter also moves its thumb to
 * the new bound.
 */
class SeekBarRangedView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface OnSeekBarRangedChangeListener {
        fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float)
        fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float)
    }

    private var minValue = 0f
    private var maxValue = 100f
    private var selectedMin = 0f
    private var selectedMax = 100f
    private var draggingMin = true
    private var listener: OnSeekBarRangedChangeListener? = null
    private val paint = Paint().apply { strokeWidth = 8f }
    private val thumbRadius get() = 12 * resources.displayMetrics.density

    fun setMinValue(value: Float) {
        minValue = value
        selectedMin = value
        invalidate()
    }

    fun setMaxValue(value: Float) {
        maxValue = value
        selectedMax = value
        invalidate()
    }

    fun setOnSeekBarRangedChangeListener(listener: OnSeekBarRangedChangeListener) {
        this.listener = listener
    }

    private fun xOf(value: Float): Float {
        val span = (maxValue - minValue).takeIf { it > 0f } ?: 1f
        return thumbRadius + (value - minValue) / span * (width - 2 * thumbRadius)
    }

    private fun valueAt(x: Float): Float {
        val track = (width - 2 * thumbRadius).takeIf { it > 0f } ?: 1f
        return (minValue + (x - thumbRadius) / track * (maxValue - minValue)).coerceIn(minValue, maxValue)
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.GRAY
        canvas.drawLine(thumbRadius, y, width - thumbRadius, y, paint)
        paint.color = Color.BLUE
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint)
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, paint)
        paint.color = Color.RED
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = valueAt(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                draggingMin = Math.abs(event.x - xOf(selectedMin)) <= Math.abs(event.x - xOf(selectedMax))
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (draggingMin) selectedMin = value.coerceAtMost(selectedMax) else selectedMax = value.coerceAtLeast(selectedMin)
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_MOVE) listener?.onChanging(this, selectedMin, selectedMax)
                else listener?.onChanged(this, selectedMin, selectedMax)
            }
        }
        return true
    }
}
