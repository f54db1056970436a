/*
 * Horizontal scroll view that logs every horizontal offset change and passes the new X offset to
 * one optional listener before the default scroll handling runs.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.HorizontalScrollView

class BravevelHorizontalScrollView(context: Context, attrs: AttributeSet) :
    HorizontalScrollView(context, attrs) {
    /**
     * Only one listener is kept, and setListener replaces any earlier one; until it is set, scroll
     * changes are only logged.
     */
    private var listener: IFrameScroll? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        Log.i("Scrolling", "X from [" + oldl + "] to [" + l + "]")
        listener?.onScroll(l)
        super.onScrollChanged(l, t, oldl, oldt)

    }

    fun setListener(listener: IFrameScroll) {
        this.listener = listener
    }

    interface IFrameScroll {
        fun onLoadedFrame(isLoaded: Boolean)
        fun onScroll(currentX: Int)
    }
}
