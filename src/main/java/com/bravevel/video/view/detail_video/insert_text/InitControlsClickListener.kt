/*
 * Saves the text views placed in the rlContainer frame into the edited video and closes the
 * screen. The click's work runs in the fragment's ioScope. Each non-empty TextView child is
 * matched by view id to an entry of viewModel.listTextAdd, which gets the child's position as
 * fractions of the container. The whole listTextAdd then replaces videoEdit's listText and the
 * back stack is popped. With one child or none, only a toast is shown.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.get
import com.bravevel.video.R
import com.bravevel.video.model.Position
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InitControlsClickListener(
        private val fragment: AddTextFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The context is taken before launching so the toast can still use it; if the fragment has
        // no context, the click does nothing.
        val context = fragment.context ?: return
        fragment.ioScope.launch {
            if (fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).childCount > 1) {
                for (index in 0 until fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).childCount) {
                    val view = fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer)[index]
                    if (view is TextView) {
                        if (view.text.isNotEmpty()) {
                            val textAdd =
                                fragment.viewModel.listTextAdd.value?.firstOrNull { it -> it.id == view.id }
                            if (textAdd != null) {
                                // Store the position both as a relative expression and as container fractions
                                val position = Position(view.x, view.y)
                                val width = fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).width
                                val height = fragment.requireView().findViewById<FrameLayout>(R.id.rlContainer).height
                                // Example: x 270 in a 1080-wide container gives left 0.25 and strX
                                // "0.25*w"; y is handled the same way against the height.
                                position.strX = "${(view.x / width)}*w"
                                position.strY = "${(view.y / height)}*h"
                                position.left = view.x / width
                                position.top = view.y / height
                                textAdd.position = position
                            }
                        }
                    }
                }
                // Either branch leaves listText empty, so the add below replaces the list rather
                // than appending to it; if videoEdit holds no value, all three calls are skipped.
                if (fragment.viewModel.videoEdit.value?.listText.isNullOrEmpty()) {
                    fragment.viewModel.videoEdit.value?.listText = ArrayList()
                } else {
                    fragment.viewModel.videoEdit.value?.listText?.clear()
                }
                // The !! throws only when videoEdit has a value and listTextAdd does not, because
                // otherwise the argument is never evaluated.
                fragment.viewModel.videoEdit.value?.listText?.addAll(fragment.viewModel.listTextAdd.value!!)
                fragment.activity?.supportFragmentManager?.popBackStack()
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Please input something!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
