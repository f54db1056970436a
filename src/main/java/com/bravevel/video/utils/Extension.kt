/*
 * Wraps a click handler in SafeClickListener and installs it on this view.
 */
package com.bravevel.video.utils

import android.view.View

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
            onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
