// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper
// is not served): shows its bitmap fitted in the view with a crop window over it. The user drags
// the window, or one of its edges, with a finger; cropRect is the window in the bitmap's pixels.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * Keeps the crop window in bitmap pixels and maps it onto the view through the FIT_CENTER scale
 * and centring offsets. A touch within 24 dp of an edge drags that edge, keeping at least 16
 * bitmap pixels of width and height. A touch inside the window drags the whole window, held within
 * the bitmap. A bitmap of a new size resets the window to the whole bitmap.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    private val window = RectF()
    private val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.YELLOW }
    private var lastX = 0f
    private var lastY = 0f
    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    val cropRect: Rect
        get() = Rect(window.left.toInt(), window.top.toInt(), window.right.toInt(), window.bottom.toInt())

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (bm != null && (bm.width != bitmapWidth || bm.height != bitmapHeight)) {
            bitmapWidth = bm.width
            bitmapHeight = bm.height
            window.set(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        }
    }

    /** Pixels of the view per pixel of the bitmap, as FIT_CENTER shows it. */
    private fun scale(): Float =
        if (bitmapWidth == 0 || bitmapHeight == 0) 1f
        else minOf(width.toFloat() / bitmapWidth, height.toFloat() / bitmapHeight).takeIf { it > 0f } ?: 1f

    private fun shown(): RectF {
        val s = scale()
        val dx = (width - bitmapWidth * s) / 2
        val dy = (height - bitmapHeight * s) / 2
        return RectF(dx + window.left * s, dy + window.top * s, dx + window.right * s, dy + window.bottom * s)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmapWidth > 0) canvas.drawRect(shown(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmapWidth == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val r = shown()
                val grip = 24 * resources.displayMetrics.density
                dragLeft = Math.abs(event.x - r.left) < grip
                dragRight = !dragLeft && Math.abs(event.x - r.right) < grip
                dragTop = Math.abs(event.y - r.top) < grip
                dragBottom = !dragTop && Math.abs(event.y - r.bottom) < grip
                if (!(dragLeft || dragRight || dragTop || dragBottom) && !r.contains(event.x, event.y)) return false
            }
            MotionEvent.ACTION_MOVE -> move((event.x - lastX) / scale(), (event.y - lastY) / scale())
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    private fun move(dx: Float, dy: Float) {
        val min = 16f
        if (!(dragLeft || dragRight || dragTop || dragBottom)) {
            val x = dx.coerceIn(-window.left, bitmapWidth - window.right)
            val y = dy.coerceIn(-window.top, bitmapHeight - window.bottom)
            window.offset(x, y)
        } else {
            if (dragLeft) window.left = (window.left + dx).coerceIn(0f, window.right - min)
            if (dragRight) window.right = (window.right + dx).coerceIn(window.left + min, bitmapWidth.toFloat())
            if (dragTop) window.top = (window.top + dy).coerceIn(0f, window.bottom - min)
            if (dragBottom) window.bottom = (window.bottom + dy).coerceIn(window.top + min, bitmapHeight.toFloat())
        }
        invalidate()
    }
}
