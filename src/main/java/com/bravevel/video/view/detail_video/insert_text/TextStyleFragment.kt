/*
 * Wires the text style controls: a style list, three alignment buttons and a text size seek bar. A
 * style tap sets typeFace in the activity-shared DetailVideoViewModel to the tapped position.
 * Every size change updates the tvFontSize label and also sets textSize as a float. The seek bar
 * starts at 20 and then follows processSize, so a size sent through the view model moves the bar
 * and returns through the same listener into textSize.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.view.detail_video.DetailVideoViewModel

class TextStyleFragment : BaseFragment() {
    private val viewModel by activityViewModels<DetailVideoViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_text_style, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        // Nothing is wired when the fragment has no context.
        context?.let { mContext ->
            requireView().findViewById<RecyclerView>(R.id.rvTextStyle)?.adapter = TextStyleAdapter(
                mContext,
                object : TextStyleAdapter.ITypeFaceClick {
                    override fun onClick(type: Int) {
                        // The value is the row position, following the adapter's order of normal,
                        // bold, italic and bold italic.
                        viewModel.typeFace.value = type
                    }

                })
            // The buttons pass 0 for left, 1 for centre and 2 for right, and here they only change
            // the icon tints.
            requireView().findViewById<FrameLayout>(R.id.frAlignLeft).setOnClickListener {
                changeAlign(0)
            }
            requireView().findViewById<FrameLayout>(R.id.frAlignCenter).setOnClickListener {
                changeAlign(1)
            }
            requireView().findViewById<FrameLayout>(R.id.frAlignRight).setOnClickListener {
                changeAlign(2)
            }
            requireView().findViewById<SeekBar>(R.id.seekBarTextSize)?.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                        requireView().findViewById<TextView>(R.id.tvFontSize)?.text =
                            progress.toString()
                        // Progress 20 gives the label "20" and a textSize of 20.0f.
                        viewModel.textSize.value = progress.toFloat()
                    }

                    override fun onStartTrackingTouch(p0: SeekBar?) {

                    }

                    override fun onStopTrackingTouch(p0: SeekBar?) {
                    }

                })
            // This is set after the listener is attached, so if 20 differs from the current
            // progress, the label and textSize update as well.
            requireView().findViewById<SeekBar>(R.id.seekBarTextSize)?.progress = 20

            // The observer is tied to the view lifecycle, so updates stop when the view is
            // destroyed. Any processSize value it receives is truncated to Int and replaces the
            // default of 20.
            viewModel.processSize.observe(viewLifecycleOwner, Observer {
                it?.let {
                    requireView().findViewById<SeekBar>(R.id.seekBarTextSize)?.progress = it.toInt()
                }
            })


        }
    }

    /**
     * Tints the alignment icons so the one matching type is colorBlue and the other two are
     * colorBrown; for example, type 1 makes centre blue and left and right brown.
     */
    private fun changeAlign(type: Int) {
        context?.let { mContext ->
            requireView().findViewById<ImageView>(R.id.icAlignLeft).setColorFilter(
                if (type == 0) ContextCompat.getColor(
                    mContext,
                    R.color.colorBlue
                ) else ContextCompat.getColor(
                    mContext,
                    R.color.colorBrown
                )
            )
            requireView().findViewById<ImageView>(R.id.icAlignCenter).setColorFilter(
                if (type == 1) ContextCompat.getColor(
                    mContext,
                    R.color.colorBlue
                ) else ContextCompat.getColor(
                    mContext,
                    R.color.colorBrown
                )
            )
            requireView().findViewById<ImageView>(R.id.icAlignRight).setColorFilter(
                if (type == 2) ContextCompat.getColor(
                    mContext,
                    R.color.colorBlue
                ) else ContextCompat.getColor(
                    mContext,
                    R.color.colorBrown
                )
            )
        }
    }

}
