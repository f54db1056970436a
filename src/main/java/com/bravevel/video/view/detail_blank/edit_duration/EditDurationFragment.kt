/*
 * Lets the user choose a new length in seconds for a gallery video and sends it off for
 * processing. When the shared view model publishes the video, the fragment builds an ExoPlayer
 * preview and reads the file's length to seed a seek bar capped at maxDuration. Moving the bar
 * changes the chosen length, and the save button passes both the chosen and the original length to
 * the view model while a progress indicator shows. The error and completion LiveData hide that
 * indicator, and completion also closes the screen. The player is released on pause and stop and
 * rebuilt on resume, with one rebuild allowed if it fails before loading.
 */
package com.bravevel.video.view.detail_blank.edit_duration

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.activityViewModels

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Gallery
import com.bravevel.video.view.detail_video.DetailVideoViewModel

import java.io.File

class EditDurationFragment : BaseFragment() {

    private var player: SimpleExoPlayer? = null
    /**
     * Scoped to the host activity, so videoEdit, errorProcess and processEditBlank are shared with
     * whatever else uses that activity's model.
     */
    private val viewModel : DetailVideoViewModel by activityViewModels()
    private var currentWindow = 0
    /**
     * Set by playerListener once the media reports a positive duration, and read in onPlayerError.
     */
    private var hasLoaded = false
    private var hasRetried = false
    private var playbackPosition = 0L

    /**
     * Length in whole seconds picked on the seek bar, from 0 up to maxDuration.
     */
    private var currentDuration = 0
    /**
     * The video's original length in seconds, sent to the view model beside the chosen length.
     */
    private var startDuration = 0
    /**
     * Upper bound of the seek bar, so no length above 30 s can be picked.
     */
    private var maxDuration = 30



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        initViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_duration, container, false)
    }

    private fun initControls() {
        // Closes the screen without saving anything.
        view?.findViewById<ImageView>(R.id.icCloseEditDuration)
            ?.setOnClickListener { activity?.supportFragmentManager?.popBackStack() }

        view?.findViewById<ImageView>(R.id.icSaveEditDurationBlank)?.setOnClickListener {
            context?.let {
                // A bar dragged to 0 is rejected here, before any progress is shown or work is
                // started.
                if (currentDuration <= 0){
                    Toast.makeText(it, getString(R.string.time_must_than_0), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // The cast assumes the host activity is a BaseActivity. The progress stays up
                // until errorProcess or processEditBlank hides it.
                showProgress(it as BaseActivity)
                viewModel.editDurationBlank(it, currentDuration, startDuration)
            }
        }

        view?.findViewById<SeekBar>(R.id.seekBarDurationBlank)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This also fires when getTotalDuration sets the progress from code, because
                // fromUser is not checked.
                currentDuration = progress

                context?.let {
                    view?.findViewById<TextView>(R.id.tvStartDurationBlank)
                        ?.text = it.resources.getString(R.string.time_duration_edit, currentDuration)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })


    }

    private fun initViewModel() {
        // Observing with the view's lifecycle detaches these observers when the view is destroyed.
        // Each new video rebuilds the player and resets the bar.
        viewModel.videoEdit.observe(this.viewLifecycleOwner, { videoEdit ->
            videoEdit?.let {
                initializePlayer(it)
                getTotalDuration(it)
            }
        })

        viewModel.errorProcess.observe(this.viewLifecycleOwner, {
            // Null or empty messages leave the progress showing.
            if (!it.isNullOrEmpty()) {
                context?.let { ctx ->
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
                }
            }
        })

        viewModel.processEditBlank.observe(this.viewLifecycleOwner, {
            if (it == true) {
                activity?.let { atv ->
                    hideProgress(atv as BaseActivity)
                    // Resetting to false keeps LiveData from handing a stale true to a new
                    // observer, which would close the screen again at once.
                    viewModel.processEditBlank.value = false
                    activity?.onBackPressed()
                }
            }
        })
    }

    private fun getTotalDuration(item: Gallery) {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(item.filePath)
        val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // METADATA_KEY_DURATION is in milliseconds and integer division truncates to whole
        // seconds, so 12750 ms becomes 12. A file that reports no duration counts as 0 s.
        currentDuration = (durationStr?.toInt() ?: 0) / 1000
        startDuration = currentDuration
        // This label uses a plain "12s" format, while moving the bar formats it with the
        // time_duration_edit resource.
        view?.findViewById<TextView>(R.id.tvStartDurationBlank)?.text = currentDuration.toString() + "s"
        view?.findViewById<SeekBar>(R.id.seekBarDurationBlank)?.progress = currentDuration
        view?.findViewById<SeekBar>(R.id.seekBarDurationBlank)?.max = maxDuration
        mmr.release()
    }

    private fun initializePlayer(item: Gallery) {
        try {
            playbackPosition = 0
            currentWindow = 0
            // Any earlier player is released before a new one is built, so a retry or a new video
            // does not leave two players open.
            player?.release()
            player = null

            view?.findViewById<PlayerView>(R.id.playerViewEditDuration)?.player = player

            context?.let {ctx ->
                val trackSelector = DefaultTrackSelector(ctx).apply {
                    // Limits the chosen video track to SD size, which keeps decoding for this
                    // preview light.
                    setParameters(buildUponParameters().setMaxVideoSizeSd())
                }

                player = SimpleExoPlayer.Builder(ctx)
                    .setTrackSelector(trackSelector)
                    .build()


                view?.findViewById<PlayerView>(R.id.playerViewEditDuration)?.useController = true
                player?.playWhenReady = false
                player?.addListener(playerListener)

                val uri = Uri.fromFile(File(item.filePath))
                // The two false flags keep the position and state, and the seekTo call right after
                // sets the start point.
                player?.prepare(OptiUtils.buildMediaSource(uri, ctx), false, false)
                player?.seekTo(playbackPosition)

                view?.findViewById<PlayerView>(R.id.playerViewEditDuration)?.showController()
                view?.findViewById<PlayerView>(R.id.playerViewEditDuration)?.controllerHideOnTouch = false

                // The view is attached only after the player is prepared, having been cleared
                // above while the old one was torn down.
                view?.findViewById<PlayerView>(R.id.playerViewEditDuration)?.player = player
            }

        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            // A positive duration marks the media as loaded; after that, errors no longer trigger
            // a rebuild. Before it, one rebuild is tried, so media that never loads is not
            // rebuilt without end.
            if ((player?.duration ?: 0L) > 0L){
                hasLoaded = true
            }
        }


        override fun onPlayerError(error: ExoPlaybackException) {
            Log.v("EXO PLAYER", "onPlayerError: $error")
            // Allows at most one rebuild per fragment instance, because hasRetried is never reset.
            if (!hasLoaded && !hasRetried) {
                hasRetried = true
                initializePlayer(viewModel.videoEdit.value!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The player is let go when the screen pauses, so it is built again when it comes back.
        if (player == null) viewModel.videoEdit.value?.let { initializePlayer(it) }
    }

    override fun onPause() {
        super.onPause()
        // Both onPause and onStop call this; the second call does nothing because player is
        // already null.
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }


    private fun releasePlayer() {
        player?.let {
            // Position and window are saved before release, since they cannot be read from the
            // player afterwards.
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            it.playWhenReady = false
            it.stop()
            it.release()
        }
        player = null
    }
}
