/*
 * Applies a text size from the view model to every selected TextView child of rlContainer,
 * ignoring a null value. In the fragment's ioScope, it sets each view's size on the main thread.
 * It then writes the same size into the matching listTextAdd entry, into the undo snapshots held
 * in mapUndo, and finally into currentText, so later saves and undos see the new size.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.get
import androidx.lifecycle.Observer
import com.bravevel.video.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TextSizeObserver constructor(
        private val fragment: AddTextFragment
) : Observer<Float> {
    override fun onChanged(value: Float?) {
        fragment.ioScope.launch {
            value?.let {size ->
                if (fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).childCount > 0) {
                    for (index in 0 until fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).childCount) {
                        val view = fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer)[index]
                        if (view.isSelected) {
                            if (view is TextView) {
                                withContext(Dispatchers.Main){
                                    // Assigning textSize calls setTextSize(float), so the value is
                                    // read in scaled pixels (sp).
                                    view.textSize = size
                                }
                                val textAdd =
                                    fragment.viewModel.listTextAdd.value?.firstOrNull { it.id == view.id }
                                if (textAdd != null) {
                                    textAdd.textSize = size
                                    // Keep the undo snapshots in sync with the new size
                                    fragment.mapUndo.forEach { entry ->
                                        val temp = entry.value.firstOrNull {it.id == view.id }
                                        if (temp != null) {
                                            temp.textSize = size
                                            // This only ends the lambda for the current map entry,
                                            // and the loop goes on, so each snapshot list gets its
                                            // first item with this id updated.
                                            return@forEach
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (fragment.currentText != null) {
                    fragment.currentText!!.textSize = size
                }
            }
        }
    }
}
