/*
 * Lets the user set a video's volume with a seek bar and a mute toggle, previews the clip in
 * ExoPlayer, and confirms the change through a view model shared with the activity. A non-null
 * gallery from videoEdit rebuilds the player and resets the controls. Once the player's timeline
 * has a known duration, checkCanvas sizes the preview to the project's aspect ratio and then
 * redraws text overlays, each step after a 500 ms delay. The tick calls changeVolume, and the
 * processChangeVolume or errorProcess observers hide the progress dialog. The player is released
 * on pause and stop and rebuilt on resume.
 */
package com.bravevel.video.view.detail_video.volumn

import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.detail_video.DetailVideoViewModel

import java.io.File
import kotlin.math.min

class EditVolumeVideoFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so volume, isMute and videoEdit are the same instances that
     * other screens of that activity read and write.
     */
    private val viewModel: DetailVideoViewModel by activityViewModels()
    /**
     * Null between a release in onPause or onStop and the rebuild in onResume, so every use goes
     * through a safe call.
     */
    private var player: SimpleExoPlayer? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_edit_volume_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    private fun initViewModel(){
        // Each non-null gallery rebuilds the player and resets the label and seek bar from
        // volumeVideo, which toInt truncates, so 75.6 shows as 75.
        viewModel.videoEdit.observe(viewLifecycleOwner){gallery->
            if(gallery != null){
                initializePlayer(gallery)
                viewModel.volume.value = gallery.volumeVideo
                requireView().findViewById<TextView>(R.id.tvVolume)?.text = gallery.volumeVideo.toInt().toString()
                requireView().findViewById<SeekBar>(R.id.seekBarVolume).progress = gallery.volumeVideo.toInt()
            }
        }
        viewModel.processChangeVolume.observe(viewLifecycleOwner){
            if(it == true){
                // LiveData replays its last value to a new observer, so the flag is cleared first;
                // otherwise a recreated view would see true again and pop the back stack at once.
                viewModel.processChangeVolume.postValue(false)
                hideProgress(activity as BaseActivity)
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        viewModel.errorProcess.observe(viewLifecycleOwner){
            // Only a non-empty message hides the progress dialog; the context check keeps the
            // Toast from running after the fragment is detached.
            if(it.isNullOrEmpty() == false){
                hideProgress(activity as BaseActivity)
                context?: return@observe
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initControls(){
        requireView().findViewById<SeekBar>(R.id.seekBarVolume)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Progress maps linearly to player volume, so 50 becomes 0.5. The model's volume
                // is written only when non-zero: dragging from 40 down to 0 sets isMute true but
                // keeps volume at 40, which the mute toggle restores later.
                seekBar?.let {
                    val progressValue = seekBar.progress

                    player?.volume = progressValue / 100.0f

                    requireView().findViewById<TextView>(R.id.tvVolume)?.text = progressValue.toString()

                    viewModel.isMute.value = progressValue == 0

                    if(viewModel.isMute.value == false){
                        viewModel.volume.value = progressValue.toFloat()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Applies the same volume, label and mute state at the end of a drag, but does not
            // write the model's volume.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    val progressValue = seekBar.progress
                    player?.volume = progressValue / 100.0f
                    requireView().findViewById<TextView>(R.id.tvVolume)?.text = progressValue.toString()
                    player?.volume = progressValue / 100.0f
                    viewModel.isMute.value = progressValue == 0
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.icClose)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        // The progress dialog shown here is hidden only by the processChangeVolume or errorProcess
        // observers when changeVolume reports back.
        requireView().findViewById<ImageView>(R.id.icTick)?.setOnClickListener {
            context?: return@setOnClickListener
            showProgress(activity as BaseActivity)
            viewModel.changeVolume(context!!)
        }
        requireView().findViewById<LinearLayout>(R.id.llMute)?.setOnClickListener {
            context?: return@setOnClickListener

            // isMute must already hold a value or the !! throws. Unmuting restores the remembered
            // volume to the label and seek bar, falling back to 0 on the seek bar when none is
            // stored. Muting zeroes both. The icon and text turn white when unmuted and yellow
            // when muted.
            viewModel.isMute.value = !viewModel.isMute.value!!

            if(viewModel.isMute.value == false){
                requireView().findViewById<TextView>(R.id.tvVolume)?.text = viewModel.volume.value?.toInt().toString()
                requireView().findViewById<SeekBar>(R.id.seekBarVolume)?.progress = viewModel.volume.value?.toInt() ?: 0
                requireView().findViewById<ImageView>(R.id.imgMute).setColorFilter(ContextCompat.getColor(context!!, R.color.colorWhite), PorterDuff.Mode.MULTIPLY)
                requireView().findViewById<TextView>(R.id.tvMute)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorWhite))
            }else{
                requireView().findViewById<TextView>(R.id.tvVolume)?.text =  "0"
                requireView().findViewById<SeekBar>(R.id.seekBarVolume)?.progress =  0
                requireView().findViewById<ImageView>(R.id.imgMute).setColorFilter(ContextCompat.getColor(context!!, R.color.colorYellow), PorterDuff.Mode.MULTIPLY)
                requireView().findViewById<TextView>(R.id.tvMute)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorYellow))
            }
        }
    }

    /**
     * Shows the progress dialog, which playerListener hides once the timeline has a duration. Any
     * earlier player is released before a new one is built, so two players never play at once.
     * Exceptions are only printed.
     */
    private fun initializePlayer(gallery: Gallery) {
        try {
            showProgress(activity as BaseActivity)
            if (player != null) {
                player?.release()
                player = null
            }

            val playerView = requireView().findViewById<PlayerView>(R.id.playerViewVolume)
            playerView.player

            val controlView = requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
            // Hides the fullscreen button inside the player controls.
            controlView?.findViewById<ImageButton>(R.id.exo_fullscreen_icon)?.visibility = View.GONE
            context ?: return
            val trackSelector = DefaultTrackSelector(context!!)

            // Caps the chosen video track at standard definition.
            trackSelector.setParameters(
                trackSelector.buildUponParameters().setMaxVideoSizeSd()
            )

            player = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector).build()

            // The preview is prepared paused and seeked to the start; the user starts it from the
            // control view.
            player?.playWhenReady = false

            player?.addListener(playerListener)

            var mediaUri: Uri?
            if (player != null) {
                mediaUri = Uri.fromFile(File(gallery.filePath))
                val mediaSource = OptiUtils.buildMediaSource(mediaUri, context!!)

                player?.prepare(mediaSource, false, false)
            }

            // The same player drives both the video surface and the separate control view.
            requireView().findViewById<PlayerView>(R.id.playerViewVolume)?.player = player
            requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.player =
                player

            player?.seekTo(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val playerListener = object: Player.EventListener{
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)

            // C.TIME_UNSET means the duration is not known yet, so layout waits for a timeline
            // change that carries a real duration.
            if(player == null || player?.duration != C.TIME_UNSET){
                Handler().postDelayed(object : Runnable{
                    override fun run() {
                        // A saved volume reloads the player just before the screen closes, so
                        // the screen may be gone by now. videoEdit must still hold a gallery.
                        if (view == null) return
                        checkCanvas(viewModel.videoEdit.value!!.setting)
                        hideProgress(activity as BaseActivity)
                    }
                }, 500)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {

        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
        }
    }

    /**
     * onPause and onStop both call this; the second call finds the player null and only reassigns
     * null.
     */
    private fun releasePlayer() {
        if (player != null) {
            player?.playWhenReady = false
            player?.stop()
            player?.release()
        }
        player = null
    }

    /**
     * Each overlay is placed by fractional coordinates scaled to rlContainer: left 0.25 on an 800
     * px wide container gives a 200 px left margin. The id and position must be non-null and
     * colorCode must parse, or this throws. The loop stops if the fragment loses its context.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        for (child in listChild) {
            context ?: break
            val textView = TextView(context)
            textView.id = child.id!!
            textView.textSize = child.textSize
            textView.setTextColor(Color.parseColor(child.colorCode))
            val width = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.width ?: 0
            val height = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.height ?: 0
            val paramsTv = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            paramsTv.leftMargin = (child.position?.left!! * width).toInt()
            paramsTv.topMargin = (child.position?.top!! * height).toInt()

            textView.layoutParams = paramsTv
            textView.text = child.text
            textView.setTypeface(textView.typeface, child.typeFace)
            requireView().findViewById<FrameLayout>(R.id.rlContainer)
                .addView(textView)
        }
    }

    /**
     * Children are collected first and removed afterwards, because removing them during the index
     * loop would shift the remaining children and skip some. Any TextView child, subclasses
     * included, is removed.
     */
    private fun removeTextView() {
        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.let {
            val countChild = it.childCount
            val listTv = ArrayList<View>()
            for (i in 0 until countChild) {
                val v = it.getChildAt(i)
                if (v is TextView) {
                    listTv.add(v)
                }
            }
            listTv.forEach { textView ->
                requireView().findViewById<FrameLayout>(R.id.rlContainer)
                    ?.removeView(textView)
            }
        }
    }

    /**
     * Fits the largest box of the project's ratio inside frPlayerContainer, with integer division
     * truncating. For a 1080×1200 container, C43 gives h = 810, which fits, so 1080×810. C45 gives
     * h = 1350, which is too tall, so 960×1200. Unknown canvases use 16:9, and C11 uses a square
     * of the shorter side.
     */
    fun checkCanvas(setting: SettingProject) {
        val width = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val height = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0

        val params = when (setting.canvas) {
            CanvasVideo.C11 -> {
                val size  = min(width, height)
                FrameLayout.LayoutParams(size, size)
            }
            CanvasVideo.C43 -> {
                val h = width * 3 / 4
                if (h <= height) {
                    FrameLayout.LayoutParams(width, h)
                } else {
                    FrameLayout.LayoutParams(height * 4 / 3, height)
                }
            }
            CanvasVideo.C45 -> {
                val h = width * 5 / 4
                if (h <= height) {
                    FrameLayout.LayoutParams(width, h)
                } else {
                    FrameLayout.LayoutParams(height * 4 / 5, height)
                }
            }
            else -> {
                val h = width * 9 / 16
                if (h <= height) {
                    FrameLayout.LayoutParams(width, h)
                } else {
                    FrameLayout.LayoutParams(height * 16 / 9, height)
                }
            }
        }
        // Centers the resized box inside its parent, so letterbox space is split evenly on both
        // sides.
        params.gravity = Gravity.CENTER

        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.layoutParams = params

        // The delay gives the resized rlContainer time to be laid out before drawText reads its
        // width and height for overlay positions.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                // The screen may be gone by now.
                if (view == null) return
                removeTextView()
                viewModel.videoEdit.value!!.listText?.let {
                    drawText(it)
                }
            }
        }, 500)
    }

    override fun onResume() {
        super.onResume()
        // The player is let go when the screen pauses, so it is built again, at the chosen
        // volume, when it comes back.
        if (player == null) viewModel.videoEdit.value?.let {
            initializePlayer(it)
            // The new player takes its volume from the seek bar, so a progress of 30 gives 0.3 and
            // the preview matches the level on screen.
            player?.volume = requireView().findViewById<SeekBar>(R.id.seekBarVolume).progress / 100.0f
        }
    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }
}
