/*
 * Lets the user pick a sub-range of the video being edited with a range slider, preview that
 * range, and ask the shared view model to trim it. Each non-null value of videoEdit loads the clip
 * into the timeline and player and resets the range to the whole clip. Once the player is
 * prepared, its container is resized to the project canvas ratio and the text overlays are redrawn
 * on top. Slider moves update the start, end and length fields and seek the preview, and a handler
 * loop stops playback at the right pin. The trim button writes the range into the view model,
 * shows progress and calls trimVideo; the success and error observers hide that progress, and
 * success also returns to the previous screen.
 */
package com.bravevel.video.view.detail_video.trim

import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.activityViewModels

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.VideoUtils
import com.bravevel.video.view.custom.RangeSlider
import com.bravevel.video.view.custom.BravevelVideoView
import com.bravevel.video.view.custom.TimeLineView
import com.bravevel.video.view.detail_video.DetailVideoViewModel

import java.io.File

import kotlin.math.min

class TrimVideoFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so this fragment shares one instance, with its videoEdit and
     * trim results, with any other activityViewModels user in that activity.
     */
    private val viewModel: DetailVideoViewModel by activityViewModels()

    /**
     * All four values are milliseconds, as read from METADATA_KEY_DURATION and passed to seekTo;
     * start and end bound the chosen range, and trimDuration is their difference.
     */
    private var totalDuration = 0L
    private var startDuration = 0L
    private var endDuration = 0L
    private var trimDuration = 0L

    /**
     * Polling loop: updateVideoProgress re-posts it with no delay until playback reaches
     * endDuration, and it stops only when removed from mAnimationHandler.
     */
    private val mAnimationRunnable = Runnable { updateVideoProgress() }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, the
     * main thread, so the runnable may touch views.
     */
    private val mAnimationHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_trim_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    fun initViewModel() {
        // A new video resets the range to the full clip, so a range picked for an earlier clip
        // never carries over.
        viewModel.videoEdit.observe(viewLifecycleOwner) { video ->
            if (video != null) {
                val timeLineView = view?.findViewById<TimeLineView>(R.id.timeLineView)
                if (timeLineView != null)
                    timeLineView.setVideo(Uri.fromFile(File(video.filePath)))
                addDuration(video)
                initVideoView(video)
            }
        }
        viewModel.errorProcess.observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrEmpty()) {
                this.activity?.let {
                    this.hideProgress(it as BaseActivity)
                    Toast.makeText(it, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        viewModel.successProcessTrimVideo.observe(viewLifecycleOwner) {
            // Comparing with true also treats a null value as not done.
            if(it == true) {
                mAnimationHandler.removeCallbacks(mAnimationRunnable)
                this.activity?.let {
                    this.hideProgress(it as BaseActivity)
                    // Reset before leaving: LiveData replays its last value to new observers, and
                    // the activity-scoped model outlives this fragment, so a stale true would
                    // close the next trim screen as soon as it opened.
                    viewModel.successProcessTrimVideo.value = false
                    this.activity?.onBackPressed()
                }
            }
        }
    }

    private fun initControls() {
        val btnTrim = view?.findViewById<ImageView>(R.id.icTrim)
        if(btnTrim != null) {
            btnTrim.setOnClickListener {
                this.activity?.let {
                    showProgress(it as BaseActivity)
                    // Both values are stored before trimVideo is called; progress stays shown
                    // until the success or error observer above hides it.
                    viewModel.startTime.value = VideoUtils.secToTime(startDuration)
                    viewModel.endTime.value = VideoUtils.secToTime(trimDuration)
                    viewModel.trimVideo(it)
                }
            }
        }
        // Every drag recomputes the range and seeks the preview to the new left pin.
        view?.findViewById<RangeSlider>(R.id.rangeSlider)?.setRangeChangeListener { _, leftPinIndex, rightPinIndex, _, _ ->
            Log.d(
                "RANGER",
                "setRangeChangeListener leftPinIndex = ${leftPinIndex} rightPinIndex = ${rightPinIndex}"
            )
            processDurationTrim(leftPinIndex, rightPinIndex)
        }
        view?.findViewById<ImageView>(R.id.imgPlayVideo)?.setOnClickListener {
            playVideo()
        }
        view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.setOnCompletionListener {
           setIconPlay(true)
           // The clip can end a little before its stated length, short of the right pin.
           mAnimationHandler.removeCallbacks(mAnimationRunnable)
        }
        view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.setOnPreparedListener { mp ->
            mp?.let {
                // Rewinds to the first frame, then sizes the player; this runs on each prepare, so
                // the canvas layout and overlays are rebuilt each time.
                it.seekTo(0)
                checkCanvas(viewModel.videoEdit.value!!.setting)
            }
        }
    }

    private fun playVideo() {
        val videoView = view?.findViewById<BravevelVideoView>(R.id.mVideoView)
        if (videoView != null && videoView.isPlaying) {
            onVideoPause()
        } else {
            onVideoStart()
        }
    }

    private fun initVideoView(video: Gallery) {
        view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.setVideoURI(Uri.parse(video.filePath))
        view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        onVideoPause()
    }

    private fun updateVideoProgress() {
        val currentPosition: Long =
            view?.findViewById<BravevelVideoView>(R.id.mVideoView)!!.currentPosition.toLong()
        // Example: with endDuration 45000, a position of 45010 pauses playback, and pausing also
        // removes the runnable, which ends the loop.
        if (currentPosition >= endDuration) {
            onVideoPause()
        } else {
            mAnimationHandler.post(mAnimationRunnable)
        }
    }

    /**
     * Start only when paused, so a second tap never posts a second polling loop. Once stopped at
     * the right pin, the range plays again from the left pin.
     */
    private fun onVideoStart() {
        if (view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.isPlaying == false) {
            if (view?.findViewById<BravevelVideoView>(R.id.mVideoView)!!.currentPosition >= endDuration)
                view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.seekTo(startDuration.toInt())
            view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.start()
            setIconPlay(false)
            // Starts the polling that stops playback at the right pin.
            mAnimationHandler.post(mAnimationRunnable)
        }
    }

    private fun onVideoPause() {
        // The isPlaying guard lets onPause call this safely when playback is already paused, with
        // no icon change.
        if (view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.isPlaying == true) {
            view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.pause()
            setIconPlay(true)
            mAnimationHandler.removeCallbacks(mAnimationRunnable)
        }
    }

    private fun setIconPlay(isPlay: Boolean) {
        view?.findViewById<ImageView>(R.id.imgPlayVideo)?.setImageResource(if (isPlay) R.drawable.ic_play_exo else R.drawable.ic_pause_exo)
    }

    private fun addDuration(video: Gallery) {
        val metaRetriever: MediaMetadataRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(video.filePath)
        // The duration metadata is a string of milliseconds, so it converts straight into
        // totalDuration.
        totalDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        metaRetriever.release()

        startDuration = 0
        trimDuration = totalDuration
        endDuration = totalDuration

        view?.findViewById<TextView>(R.id.tvStartDuration)?.text = VideoUtils.secToTime(startDuration)
        view?.findViewById<TextView>(R.id.tvTrimDuration)?.text = VideoUtils.secToTime(totalDuration)
        view?.findViewById<TextView>(R.id.tvEndDuration)?.text = VideoUtils.secToTime(totalDuration)
    }

    // Pin indices are percentages of the total duration.
    private fun processDurationTrim(startPer: Int, endPer: Int) {
        // The multiplication comes before the integer division to keep precision. Example:
        // totalDuration 60000 with pins 25 and 75 gives start 15000, end 45000 and trim 30000.
        endDuration = totalDuration * endPer / 100
        startDuration = totalDuration * startPer / 100
        trimDuration = endDuration - startDuration

        view?.findViewById<TextView>(R.id.tvStartDuration)?.text = VideoUtils.secToTime(startDuration)
        view?.findViewById<TextView>(R.id.tvTrimDuration)?.text = VideoUtils.secToTime(trimDuration)
        view?.findViewById<TextView>(R.id.tvEndDuration)?.text = VideoUtils.secToTime(endDuration)
        // The preview shows the left-pin frame, and onVideoStart plays on from here.
        view?.findViewById<BravevelVideoView>(R.id.mVideoView)?.seekTo(startDuration.toInt())
    }

    private fun checkCanvas(setting: SettingProject) {
        // A missing container yields 0, so the computed params become 0 by 0.
        val widthContainer = view?.findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val heightContainer = view?.findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0

        // Chooses the largest box of the canvas ratio that fits the container. Example: a
        // 1080x1500 container with C43 gives 1080*3/4 = 810, which is at most 1500, so the box is
        // 1080x810.
        val params = when (setting.canvas) {
            CanvasVideo.C43 -> {
                if ((widthContainer * 3 / 4) <= heightContainer) {
                    FrameLayout.LayoutParams(widthContainer, widthContainer * 3 / 4)
                } else {
                    FrameLayout.LayoutParams(heightContainer * 4 / 3, heightContainer)
                }
            }
            CanvasVideo.C11 -> {
                val dimen = min(widthContainer, heightContainer)
                FrameLayout.LayoutParams(dimen, dimen)
            }
            CanvasVideo.C45 -> {
                if ((widthContainer * 5 / 4) <= heightContainer) {
                    FrameLayout.LayoutParams(widthContainer, widthContainer * 5 / 4)
                } else {
                    FrameLayout.LayoutParams(heightContainer * 4 / 5, heightContainer)
                }
            }
            else -> {
                // Any other canvas value gets a 16:9 box, e.g. 1080 wide gives 1080x607.
                if ((widthContainer * 9 / 16) <= heightContainer) {
                    FrameLayout.LayoutParams(widthContainer, (widthContainer * 9 / 16))
                } else {
                    FrameLayout.LayoutParams((heightContainer * 16 / 9), heightContainer)
                }
            }
        }
        params.gravity = Gravity.CENTER
        view?.findViewById<FrameLayout>(R.id.rlContainer)?.layoutParams = params

        // The 500 ms delay lets a layout pass apply the new params before drawText reads
        // rlContainer's width and height for margins.
        Handler().postDelayed(
            {
                removeTextView()
                viewModel.videoEdit.value!!.listText?.let { drawText(it) }
            },
            500
        )

    }

    /**
     * Matching children are collected first and removed afterwards, because removing by index
     * during the loop would shift the later children and skip some.
     */
    private fun removeTextView() {
        view?.findViewById<FrameLayout>(R.id.rlContainer)?.let { layoutContainer ->
            val countChild = layoutContainer.childCount
            val listText = arrayListOf<TextView>()
            for (i in 0 until countChild) {
                if (view?.findViewById<FrameLayout>(R.id.rlContainer)?.getChildAt(i) is TextView) {
                    listText.add(view?.findViewById<FrameLayout>(R.id.rlContainer)?.getChildAt(i) as TextView)
                }
            }
            for (text in listText) {
                view?.findViewById<FrameLayout>(R.id.rlContainer)?.removeView(text)
            }
        }
    }

    private fun drawText(listChild: ArrayList<DecorationText>) {
        listChild.forEach { titleVideo ->
            val textView = context?.let { TextView(it) } ?: return
            textView.id = titleVideo.id!!
            textView.textSize = titleVideo.textSize
            textView.setTextColor(Color.parseColor(titleVideo.colorCode))
            val widthFrameLayout =
                view?.findViewById<FrameLayout>(R.id.rlContainer)?.width ?: 0
            val heightFrameLayout =
                view?.findViewById<FrameLayout>(R.id.rlContainer)?.height ?: 0
            val params =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            // Position values are fractions of the container size. Example: left 0.25 in a
            // 1080-wide container gives a 270 px margin.
            params.leftMargin = (titleVideo.position?.left?.times(widthFrameLayout))!!.toInt()
            params.topMargin = (titleVideo.position?.top?.times(heightFrameLayout))!!.toInt()
            textView.layoutParams = params
            textView.text = titleVideo.text
            // Keeps the current font family and applies only the style given by typeFace.
            textView.setTypeface(textView.typeface, titleVideo.typeFace)
            view?.findViewById<FrameLayout>(R.id.rlContainer)?.addView(textView)

        }
    }
}
