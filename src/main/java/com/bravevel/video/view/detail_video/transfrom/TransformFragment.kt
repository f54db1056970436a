/*
 * Offers four edits on the video held by the activity-scoped DetailVideoViewModel: crop, flip, and
 * scaling up or down. Each tool button records its number in type through onFuncChosen and
 * previews the change on local views. The save button then reads type and the preview state (crop
 * rectangle, isFlip, mScaleZoom) and hands the work to the view model. Observers on the view
 * model's LiveData close the progress dialog, show errors, or pop the fragment once processing
 * succeeds. When the video is prepared, the overlay container is fitted to the project's canvas
 * ratio and its text decorations are redrawn.
 */
package com.bravevel.video.view.detail_video.transfrom

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.detail_video.DetailVideoViewModel

import kotlinx.android.synthetic.main.fragment_transform.*

import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.min

class TransformFragment : BaseFragment() {
    /**
     * Null until a tool is tapped; after that it holds 0 for crop, 1 for flip, 2 for the scale-up
     * button or 3 for the scale-down button, matching the branches of the save handler.
     */
    private var type: Int? = null
    private val viewModel: DetailVideoViewModel by activityViewModels()
    /**
     * videoEdit can emit more than once, so this flag makes sure the control view is bound to the
     * player only on the first emission.
     */
    private var hasLoaded = false
    /**
     * Preview scale factor, starting at 1 and moved in steps of 0.2 by the two zoom methods.
     */
    private var mScaleZoom: Float = 1F
    /**
     * Net number of zoom steps, kept between -5 and 5; the save handler checks this count rather
     * than the float scale.
     */
    private var countZoom: Int = 0
    /**
     * True while frVideo is shown mirrored; saving with the flip tool calls flipVideo only when
     * this is true.
     */
    private var isFlip = false
    /**
     * Delay before the flip animation is posted; flipVertical sets it to 0 on its first call.
     */
    private var timeDelay: Long = 1000L
    /**
     * Set once the TextureView has replaced the VideoView for flipping, so the swap happens only
     * once.
     */
    private var isLoadFlip = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_transform, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    private fun initControls() {
        // Crop hides the VideoView and loads the same video into cropView with the shared control
        // bar; videoEdit must already hold a value because of the !!.
        llCrop?.setOnClickListener {
            onFuncChosen(0)
            mVideoViewTransform?.visibility = View.GONE
            cropView?.visibility = View.VISIBLE
            cropView?.setVideoPath(
                viewModel.videoEdit.value!!, csControlTransform
            )
        }

        llFlip?.setOnClickListener {
            flipVertical()
            onFuncChosen(1)
        }

        llZoomOut?.setOnClickListener {
            zoomVideo()
            onFuncChosen(2)
        }

        llZoomIn?.setOnClickListener {
            zoomInt()
            onFuncChosen(3)
        }

        icBack?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        // Progress is shown before branching, so every path must end in hideProgress, either
        // directly or through the error and success observers.
        icSave?.setOnClickListener {
            context?.let {
                showProgress(activity as BaseActivity)
                when (type) {
                    0 -> {
                        cropVideo()
                    }
                    1 -> {
                        if (isFlip) {
                            viewModel.flipVideo(it)
                        } else viewModel.processTransformVideoSuccess.value = true
                    }
                    else -> {
                        // With no tool chosen, type is null and lands here with scale 1, so saving
                        // just reports success. Five zoomInt steps bring the scale near 0 (Float
                        // leaves a trace above 0), and this check on the step count rejects that.
                        if (countZoom == -5) {
                            hideProgress(activity as BaseActivity)
                            Toast.makeText(it, "Wrong input zoom!", Toast.LENGTH_LONG).show()
                        } else if (mScaleZoom != 1F) viewModel.zoomVideo(
                            it, mScaleZoom, frVideoZoom?.width ?: 0, frVideoZoom?.height ?: 0
                        )
                        else viewModel.processTransformVideoSuccess.value = true
                    }
                }
            }
        }

        // On completion the control bar goes back to its play icon and playback rewinds to the
        // start.
        mVideoViewTransform?.setOnCompletionListener { mp ->
            csControlTransform?.setIconPlay(true)
            mp.seekTo(0)
        }

        // Canvas sizing waits for the prepared callback, when frVideo has been laid out and has a
        // real width and height.
        mVideoViewTransform?.setOnPreparedListener { mp ->
            if (mp != null) {
                mp.seekTo(0)
                checkCanvas(viewModel.videoEdit.value!!.setting)
            }
        }
    }

    /**
     * Width and height are absolute differences, so they are positive whichever way the rectangle
     * is ordered. For example, left 40 and right 240 give a width of 200. The left/top corner is
     * passed on unchanged in cropFrame's coordinates.
     */
    private fun cropVideo() {
        context?.let {
            val rect = cropFrame.cropRect
            val width = abs(rect.left - rect.right)
            val height = abs(rect.top - rect.bottom)

            val left = rect.left
            val top = rect.top

            showProgress(activity as BaseActivity)
            viewModel.cropVideo(
                it, width, height, left, top
            )
        }
    }

    /**
     * While the scale is still 1, frVideoZoom is pinned to the VideoView's current size, so later
     * steps multiply a fixed base. Each call adds 0.2, up to 5 steps (about 2.0). For example, a
     * 1000x500 frame after two steps (1.4) gives the VideoView 1400x700, centered.
     */
    private fun zoomVideo() {
        if (mScaleZoom == 1F) {
            val vParams =
                FrameLayout.LayoutParams(mVideoViewTransform?.width ?: 0, mVideoViewTransform?.height ?: 0)
            vParams.gravity = Gravity.CENTER
            frVideoZoom?.layoutParams = vParams
        }
        if (countZoom == 5) {
            return
        }
        mScaleZoom += 0.2f
        countZoom++
        val lp = FrameLayout.LayoutParams(
            ((frVideoZoom?.width ?: 0) * mScaleZoom).toInt(), ((frVideoZoom?.height ?: 0) * mScaleZoom).toInt()
        )
        lp.gravity = Gravity.CENTER
        mVideoViewTransform?.layoutParams = lp
    }

    /**
     * Mirror of zoomVideo that removes 0.2 per call, down to 5 steps. For example, one step from
     * 1000x500 gives scale 0.8 and a centered 800x400 VideoView.
     */
    private fun zoomInt() {
        if (mScaleZoom == 1F) {
            val vParams =
                FrameLayout.LayoutParams(mVideoViewTransform?.width ?: 0, mVideoViewTransform?.height ?: 0)
            vParams.gravity = Gravity.CENTER
            frVideoZoom?.layoutParams = vParams
        }
        if (countZoom == -5) {
            return
        }
        mScaleZoom -= 0.2f
        countZoom--
        val lp = FrameLayout.LayoutParams(
            ((frVideoZoom?.width ?: 0) * mScaleZoom).toInt(), ((frVideoZoom?.height ?: 0) * mScaleZoom).toInt()
        )
        lp.gravity = Gravity.CENTER
        mVideoViewTransform?.layoutParams = lp
    }

    /**
     * On the first call the VideoView is hidden and textureView takes its size and place. Each
     * call then animates frVideo's rotationY between 0 and 180 degrees over 500 ms, which mirrors
     * it left to right. isFlip is toggled inside the posted runnable, so the direction alternates
     * on every tap.
     */
    private fun flipVertical() {
        if (!isLoadFlip) {
            val vParams =
                FrameLayout.LayoutParams(mVideoViewTransform?.width ?: 0, mVideoViewTransform?.height ?: 0)
            vParams.gravity = Gravity.CENTER
            textureView?.layoutParams = vParams
            textureView?.visibility = View.VISIBLE
            mVideoViewTransform?.visibility = View.GONE
            isLoadFlip = true
            timeDelay = 0L
        }
        Handler().postDelayed({
            if (!isFlip) {
                val oa1 = ObjectAnimator.ofFloat(frVideo, "rotationY", 0f, 180f)
                oa1.duration = 500
                oa1.start()
            } else {
                val oa1 = ObjectAnimator.ofFloat(frVideo, "rotationY", 180f, 0f)
                oa1.duration = 500
                oa1.start()
            }
            isFlip = !isFlip
        }, timeDelay)
        // The control view's flagCheckTexture is set on every flip call.
        csControlTransform?.flagCheckTexture = true
    }

    /**
     * Disabled buttons are dimmed to half opacity and stop taking clicks.
     */
    private fun disableView(v: View, isEnable: Boolean) {
        if (isEnable) {
            v.alpha = 1F
            v.isEnabled = true
        } else {
            v.alpha = 0.5F
            v.isEnabled = false
        }
    }

    /**
     * The chosen tool is tinted blue and the rest brown. Choosing crop or flip disables every
     * other tool. Choosing either zoom tool keeps both zoom buttons enabled, so the scale can be
     * stepped both ways, but locks crop and flip. The numbers here must stay in step with the save
     * handler's when.
     */
    private fun onFuncChosen(type: Int) {
        this.type = type
        context?.let {
            when (type) {
                0 -> {
                    imgCrop.setColorFilter(ContextCompat.getColor(it, R.color.colorBlue))
                    tvCrop.setTextColor(ContextCompat.getColor(it, R.color.colorBlue))
                    imgFlip.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvFlip.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomOut.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomOut.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomIn.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomIn.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    disableView(llCrop, true)
                    disableView(llFlip, false)
                    disableView(llZoomIn, false)
                    disableView(llZoomOut, false)
                }
                1 -> {
                    imgCrop.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvCrop.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgFlip.setColorFilter(ContextCompat.getColor(it, R.color.colorBlue))
                    tvFlip.setTextColor(ContextCompat.getColor(it, R.color.colorBlue))
                    imgZoomOut.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomOut.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomIn.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomIn.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    disableView(llCrop, false)
                    disableView(llFlip, true)
                    disableView(llZoomIn, false)
                    disableView(llZoomOut, false)
                }
                3 -> {
                    imgCrop.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvCrop.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgFlip.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvFlip.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomOut.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomOut.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomIn.setColorFilter(ContextCompat.getColor(it, R.color.colorBlue))
                    tvZoomIn.setTextColor(ContextCompat.getColor(it, R.color.colorBlue))
                    disableView(llCrop, false)
                    disableView(llFlip, false)
                    disableView(llZoomIn, true)
                    disableView(llZoomOut, true)
                }
                2 -> {
                    imgCrop.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvCrop.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgFlip.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvFlip.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    imgZoomOut.setColorFilter(ContextCompat.getColor(it, R.color.colorBlue))
                    tvZoomOut.setTextColor(ContextCompat.getColor(it, R.color.colorBlue))
                    imgZoomIn.setColorFilter(ContextCompat.getColor(it, R.color.colorBrown))
                    tvZoomIn.setTextColor(ContextCompat.getColor(it, R.color.colorBrown))
                    disableView(llCrop, false)
                    disableView(llFlip, false)
                    disableView(llZoomIn, true)
                    disableView(llZoomOut, true)
                }
            }
        }
    }

    private fun initViewModel() {
        // All observers use viewLifecycleOwner, so they are removed with the fragment's view.
        viewModel.videoEdit.observe(viewLifecycleOwner) {
            if (!hasLoaded) {
                hasLoaded = true
                csControlTransform.setVideoView(mVideoViewTransform, it)
                csControlTransform.setTexture(textureView, it, null)
            }
        }

        // Any non-empty error message closes the progress dialog and shows a toast; null or empty
        // values are ignored.
        viewModel.errorProcess.observe(viewLifecycleOwner) { err ->
            if (!err.isNullOrEmpty()) {
                hideProgress(activity as BaseActivity)
                context?.let {
                    Toast.makeText(it, err, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The flag is reset to false after popping, because LiveData gives its last value to new
        // observers, and a stale true would close this screen again on its next visit.
        viewModel.processTransformVideoSuccess.observe(viewLifecycleOwner) {
            if (it == true) {
                hideProgress(activity as BaseActivity)
                activity?.supportFragmentManager?.popBackStack()
                viewModel.processTransformVideoSuccess.value = false
            }
        }
    }

    /**
     * Each decoration becomes a TextView whose margins are its stored fractions of the container
     * size. For example, left 0.25 in an 800 px container gives a leftMargin of 200. id and
     * position must be non-null, and colorCode must be a format Color.parseColor accepts, or it
     * throws.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        for (text in listChild) {
            context?.let {
                val textView = TextView(it)
                textView.id = text.id!!
                textView.textSize = text.textSize
                textView.setTextColor(Color.parseColor(text.colorCode))
                val width = rlContainer?.width ?: 0
                val height = rlContainer?.height ?: 0
                val layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                layoutParams.leftMargin = (text.position?.left!! * width).toInt()
                layoutParams.topMargin = (text.position?.top!! * height).toInt()
                textView.layoutParams = layoutParams
                textView.text = text.text
                textView.setTypeface(textView.typeface, text.typeFace)
                rlContainer.addView(textView)
            }
        }
    }

    /**
     * Fits the largest box of the canvas ratio inside frVideo. For C43 with w=1080 and h=600,
     * newHeight is 810, which is more than 600, so the width becomes 600*4/3 = 800 and the box is
     * 800x600. C45 is taller than wide (4:5), and any other canvas falls back to 16:9. Integer
     * division truncates.
     */
    private fun checkCanvas(setting: SettingProject) {
        val w = frVideo?.width ?: 0
        val h = frVideo?.height ?: 0
        val vParams = when (setting.canvas) {
            CanvasVideo.C11 -> FrameLayout.LayoutParams(min(w, h), min(w, h))
            CanvasVideo.C43 -> {
                val newHeight = w * 3 / 4
                if (newHeight <= h) FrameLayout.LayoutParams(w, newHeight)
                else FrameLayout.LayoutParams(h * 4 / 3, h)
            }

            CanvasVideo.C45 -> {
                val newHeight = w * 5 / 4
                if (newHeight <= h) FrameLayout.LayoutParams(w, newHeight)
                else FrameLayout.LayoutParams(h * 4 / 5, h)
            }
            else -> {
                val newHeight = w * 9 / 16
                if (newHeight <= h) FrameLayout.LayoutParams(w, newHeight)
                else FrameLayout.LayoutParams(h * 16 / 9, h)
            }
        }
        vParams.gravity = Gravity.CENTER
        rlContainer?.layoutParams = vParams
        // The 500 ms delay gives the new container size time to apply before drawText reads it.
        // Old TextViews are removed first, so a second prepare does not duplicate them.
        Handler().postDelayed({
            removeTextView()
            viewModel.videoEdit.value!!.listText?.let { listChild -> drawText(listChild) }
        }, 500L)
    }

    /**
     * Matching children are collected first and removed afterwards, because removing while
     * iterating would shift the indices.
     */
    private fun removeTextView() {
        rlContainer?.let { pr ->
            val count = pr.childCount
            val listRemove = arrayListOf<TextView>()
            for (i in 0 until count) {
                if (pr.getChildAt(i) is TextView) listRemove.add(pr.getChildAt(i) as TextView)
            }
            for (tv in listRemove) {
                rlContainer?.removeView(tv)
            }
        }
    }

    /**
     * Playback is paused through the control view when the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        csControlTransform.onVideoPause()
    }
}
