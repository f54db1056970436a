/*
 * Sets up the text colour and opacity controls and writes both into the DetailVideoViewModel
 * shared with the hosting activity, so other screens of that activity see the same values. A
 * tapped swatch sets colorText to its colour code string, and each seek bar change sets opacity to
 * the raw progress.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.view.detail_video.DetailVideoViewModel

class ColorTextFragment : BaseFragment() {
    val viewModel by activityViewModels<DetailVideoViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_color_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        // Nothing is wired when the fragment has no context.
        context?.let { mContext ->
            requireView().findViewById<RecyclerView>(R.id.rvColorPicker)?.layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvColorPicker)?.adapter =
                ColorPickerAdapter(mContext, object : ColorPickerAdapter.IColorPicker {
                    override fun onColorChosen(colorCode: String) {
                        // Stores the code string exactly as it appears in the color_list array,
                        // not a parsed colour int.
                        viewModel.colorText.value = colorCode
                    }
                })
            requireView().findViewById<SeekBar>(R.id.seekBarOpacity)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The fromUser flag is ignored, so progress set from code reaches opacity just as
                // a drag does.
                override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                    viewModel.opacity.value = progress
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                }
            })
        }

    }
}
