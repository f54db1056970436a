package com.bravevel.video.utils

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on, unless it comes within the interval of the last one passed on.
 */
class SafeClickListener(
    private val interval: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        if (lastClickTime != 0L && SystemClock.elapsedRealtime() - lastClickTime < interval) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
