/*
 * Lets the user pick one of four aspect ratios for the video being edited and previews that choice
 * before saving it. The gallery comes from a view model shared with the activity. It is bound to
 * the playback control, and its saved canvas sets the first highlight. Tapping a ratio row changes
 * only the local selection and its highlight. Once the player has been prepared, the tap also
 * resizes the text overlay container so it fits the player area at that ratio, then redraws the
 * text labels after a delay. The tick button writes the local selection back into the shared
 * gallery and closes the screen; the close button leaves without writing it.
 */
package com.bravevel.video.view.detail_video.canvas

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.view.custom.ControlPlayMediaCustom
import com.bravevel.video.view.custom.BravevelVideoView
import com.bravevel.video.view.detail_video.DetailVideoViewModel

class CanvasVideoFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this is the same gallery instance the previous screen edits; a
     * canvas written here is visible there after the back stack is popped.
     */
    private val viewModel: DetailVideoViewModel by activityViewModels()
    /**
     * The pending selection, which is not saved until tick is pressed. chooseCanvas sets it, and
     * the observer sets it when the first non-null gallery arrives. It must be set before the tick
     * listener reads it.
     */
    private lateinit var canvasVideo: CanvasVideo
    /**
     * Stays false until the player's onPrepared has run. Until then chooseCanvas only recolors the
     * rows and does not resize the overlay.
     */
    private var hasLoadVideo = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_canvas_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    private fun initControls() {
        requireView().findViewById<ImageView>(R.id.icClose)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Leaves without copying canvasVideo into the gallery, so the selection made on
                // this screen is discarded.
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        requireView().findViewById<ImageView>(R.id.icTick)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                context?.let { ctx ->
                    viewModel.videoEdit.value?.setting?.canvas = canvasVideo
                    activity?.supportFragmentManager?.popBackStack()
                    Toast.makeText(ctx, resources.getString(R.string.canvas_changed), Toast.LENGTH_LONG).show()
                }
            }
        })
        requireView().findViewById<BravevelVideoView>(R.id.playerViewCanvas)?.setOnCompletionListener(object :
            MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                // Restores the play icon and rewinds to the start, so the next play begins at
                // zero.
                requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)?.setIconPlay(true)
                mp.seekTo(0)
            }
        })

        requireView().findViewById<BravevelVideoView>(R.id.playerViewCanvas)?.setOnPreparedListener(object :
            MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                mp?.let {
                    it.seekTo(0)
                    // Applies the canvas saved in the gallery, not the pending canvasVideo. The
                    // flag is set only after this line, so ratio taps before preparation resize
                    // nothing. The !! operators throw if the gallery or its setting is null.
                    checkCanvas(viewModel.videoEdit.value!!.setting!!.canvas)
                    hasLoadVideo = true
                }
            }
        })


        requireView().findViewById<LinearLayout>(R.id.ll43)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each of the four rows maps to exactly one CanvasVideo constant. All of them go
                // through chooseCanvas, so the highlight and the resize stay in step.
                chooseCanvas(CanvasVideo.C43)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll11)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseCanvas(CanvasVideo.C11)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll169)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseCanvas(CanvasVideo.C169)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.ll45)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseCanvas(CanvasVideo.C45)
            }
        })
    }

    private fun initViewModel() {
        // Runs for each new gallery value. It binds the control to the player with that gallery,
        // then highlights its saved canvas. chooseCanvas already sets canvasVideo when a context
        // is present; the assignment after it also covers the case where no context is present.
        viewModel.videoEdit.observe(viewLifecycleOwner, Observer { gallery ->
            gallery?.let {
                requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)
                    ?.setVideoView(requireView().findViewById<BravevelVideoView>(R.id.playerViewCanvas), it)
                chooseCanvas(it.setting!!.canvas)
                canvasVideo = it.setting!!.canvas
            }
        })
    }

    /**
     * Adds one TextView per decoration to the overlay container. Positions are fractions of the
     * container size: left 0.25 in an 800 px wide container gives a left margin of 200. If the
     * container is missing, its size counts as 0 and every margin becomes 0.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        for (text in listChild) {
            context?.let { ctx ->
                val labelText = TextView(ctx)
                // A decoration with no id, or with no position, throws a NullPointerException with
                // an empty message. Color.parseColor throws on a color string it cannot parse.
                labelText.id = text.id ?: throw NullPointerException("")
                labelText.textSize = text.textSize
                labelText.setTextColor(Color.parseColor(text.colorCode))
                // This reads the container size at run time. drawText is called only from the
                // delayed runnable in checkCanvas, which runs after the container's new layout
                // params were set.
                var width = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.width
                if (width == null) {
                    width = 0
                }
                var height = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.height
                if (height == null) {
                    height = 0
                }
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // Positions are stored as fractions of the container size
                params.leftMargin = ((text.position?.left
                    ?: throw NullPointerException("")) * width).toInt()
                params.topMargin = ((text.position?.top
                    ?: throw NullPointerException("")) * height).toInt()
                labelText.layoutParams = params
                labelText.text = text.text
                // Keeps the current typeface and applies the decoration's style value to it.
                labelText.setTypeface(labelText.typeface, text.typeFace)
                requireView().findViewById<FrameLayout>(R.id.rlContainer).addView(labelText)
            }
        }
    }

    /**
     * Removes every TextView child of the overlay container. Views are collected first and removed
     * afterwards, because removing inside the index loop would shift later children down and skip
     * some of them.
     */
    private fun removeTextView() {
        val num = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.childCount
        val listView: ArrayList<TextView> = ArrayList()
        num?.let {
            for (i in 0 until it) {
                if (requireView().findViewById<FrameLayout>(R.id.rlContainer).getChildAt(i) is TextView) {
                    listView.add(
                        requireView().findViewById<FrameLayout>(R.id.rlContainer)
                            .getChildAt(i) as TextView
                    )
                }
            }
        }
        for (view in listView) {
            requireView().findViewById<FrameLayout>(R.id.rlContainer)?.removeView(view)
        }
    }


    // Fits the text container into the player area with the chosen aspect ratio
    private fun checkCanvas(canvas: CanvasVideo) {
        // Size of the area the overlay must fit in. A missing container gives 0, which makes the
        // overlay 0 by 0.
        val width = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val height = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0
        val params : FrameLayout.LayoutParams
        // The overlay tries the full width first. If the height that width needs exceeds the
        // available height, it uses the full height instead. For 4:3 in 1080x1200, 1080*3/4 = 810
        // fits, so the result is 1080x810. Integer division truncates.
        if (canvas == CanvasVideo.C43) {
            if ((width * 3 / 4) <= height) params = FrameLayout.LayoutParams(width, (width * 3 / 4))
            else params = FrameLayout.LayoutParams((height * 4 / 3), height)
        } else if (canvas == CanvasVideo.C11) {
            // A square with the side of the shorter dimension, so 1080x1200 gives 1080x1080.
            val size = Math.min(width, height)
            params = FrameLayout.LayoutParams(size, size)
        } else if (canvas == CanvasVideo.C45) {
            // 4:5 is taller than wide. In 1080x1200, 1080*5/4 = 1350 does not fit, so the result
            // is 1200*4/5 = 960 wide, giving 960x1200.
            if ((width * 5 / 4) <= height) params = FrameLayout.LayoutParams(width, (width * 5 / 4))
            else params = FrameLayout.LayoutParams((height * 4 / 5), height)
        } else {
            // C169 and any other constant are treated as 16:9. In 1080x500, 1080*9/16 = 607 does
            // not fit, so the result is 500*16/9 = 888 wide, giving 888x500.
            if ((width * 9 / 16) <= height) params = FrameLayout.LayoutParams(width, (width * 9 / 16))
            else params = FrameLayout.LayoutParams((height * 16 / 9), height)
        }
        // Centers the overlay inside the player area, so any leftover space is split evenly on
        // both sides.
        params.gravity=Gravity.CENTER
        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.layoutParams = params

        // The labels are redrawn after 500 ms. Several quick taps queue several runnables, but
        // each one clears all TextViews before drawing, so labels are not duplicated.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                // The screen may be gone by now.
                if (view == null) return
                removeTextView()
                // The text list is read when the runnable runs, not when it was posted. A null
                // list leaves the container with no labels.
                viewModel.videoEdit.value!!.listText?.let { drawText(it) }
            }

        },500)

    }

    /**
     * Updates the pending selection and highlights the chosen row in blue with the checked
     * background; the others get brown and the unchecked background. When no context is present,
     * nothing changes, including canvasVideo.
     */
    private fun chooseCanvas(canvas: CanvasVideo) {
        context?.let { ctx ->
            canvasVideo = canvas
            if (canvas == CanvasVideo.C43) {
                requireView().findViewById<TextView>(R.id.tv11)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv43)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlue))
                requireView().findViewById<TextView>(R.id.tv169)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv45)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))

                requireView().findViewById<View>(R.id.view43)?.setBackgroundResource(R.drawable.bg_canvas_checked)
                requireView().findViewById<View>(R.id.view11)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view169)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view45)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)

            } else if (canvas == CanvasVideo.C11) {
                requireView().findViewById<TextView>(R.id.tv11)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlue))
                requireView().findViewById<TextView>(R.id.tv43)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv169)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv45)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))

                requireView().findViewById<View>(R.id.view43)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view11)?.setBackgroundResource(R.drawable.bg_canvas_checked)
                requireView().findViewById<View>(R.id.view169)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view45)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)

            } else if (canvas == CanvasVideo.C45) {
                requireView().findViewById<TextView>(R.id.tv11)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv43)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv169)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv45)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlue))

                requireView().findViewById<View>(R.id.view43)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view11)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view169)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view45)?.setBackgroundResource(R.drawable.bg_canvas_checked)
            } else {
                // This branch covers C169 and any constant not matched above, the same grouping
                // checkCanvas uses.
                requireView().findViewById<TextView>(R.id.tv11)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv43)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))
                requireView().findViewById<TextView>(R.id.tv169)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlue))
                requireView().findViewById<TextView>(R.id.tv45)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.colorBrown))

                requireView().findViewById<View>(R.id.view43)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view11)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
                requireView().findViewById<View>(R.id.view169)?.setBackgroundResource(R.drawable.bg_canvas_checked)
                requireView().findViewById<View>(R.id.view45)?.setBackgroundResource(R.drawable.bg_canvas_noncheck)
            }
            // Resizes only after preparation, because before then onPrepared will apply the saved
            // canvas itself.
            if (hasLoadVideo) checkCanvas(canvas)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback through the control, which was bound to the player in the observer.
        requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)?.onVideoPause()
    }
}
