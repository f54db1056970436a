/*
 * Each draw builds a rounded-rectangle path the size of the view and clips the canvas to it before
 * the image draws. The background is drawn before onDraw, so it keeps square corners.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

// image view whose content is clipped to rounded corners
class RectangleCornerImage : AppCompatImageView {
    private var path: Path? = null
    private var rect: RectF? = null
    private val radius = 45f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    /**
     * Every constructor calls this, so path is already set when onDraw dereferences it with !!.
     */
    private fun init() {
        path = Path()
    }

    override fun onDraw(canvas: Canvas) {
        // For example, a 200x100 view clips to (0,0)-(200,100) with 45 px corners. The rectangle
        // is rebuilt on each draw, so it follows size changes.
        rect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
        path!!.reset()
        path!!.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }
}
