/*
 * Drives the video editor screen: it previews the project's clips back to back in one ExoPlayer,
 * plays up to two background tracks in separate MediaPlayers kept in step with the video position,
 * beeps inside marked ranges and draws each clip's texts over the picture. Everything hangs off
 * the activity-scoped EditorViewModel: each projectVideo emission rebuilds the player, and other
 * LiveData fields carry pause, seek, fullscreen and export requests in and export results out. A
 * fresh player starts hidden and muted while playerListener seeks through every clip once, with
 * mRunnable rebuilding it if the timeline stalls. Only after that pass are the view, sound, total
 * duration and canvas size set up. onPause and onStop release the player, and onResume rebuilds it
 * unless an export started from the save dialog is still running.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Audio
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.Mark
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.custom.ConfirmDialog
import com.bravevel.video.view.custom.SaveOptionDialog
import com.bravevel.video.view.editor.adapter.TabEditorAdapter
import com.bravevel.video.view.settings.SettingsActivity
import com.bravevel.video.view.upload.UploadFragment

import java.io.File
import java.util.ArrayList

/**
 * Holds the editor's playback state in mutable fields that view callbacks, LiveData observers,
 * handler posts and player listeners all read and write on the main thread, so the order of those
 * callbacks decides what state each one sees.
 */
class MainEditorFragment : BaseFragment() {
    /**
     * Layout params of frPlayerContainer as inflated, captured once in initControls before any
     * fullscreen switch; setFullScreen(true) puts them back to leave fullscreen.
     */
    private var playerLayoutParams: ConstraintLayout.LayoutParams? = null
    private var seekBar: DefaultTimeBar? = null
    /**
     * Beep player for marked ranges, created on the first mark hit and reused for every later one.
     */
    private var mPlayerMark: MediaPlayer? = null


    /**
     * Only inflates and caches ePlayer; the remaining lookups use requireView, which works only
     * once this has returned, so they run from onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_main_editor, container, false)
        ePlayer = rootView?.findViewById(R.id.ePlayerMain)

        return rootView
    }

    /**
     * Current preview player; initializePlayer replaces it on every build and releasePlayer
     * releases it.
     */
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * True while frPlayerContainer is stretched to fill its parent; each setFullScreen call flips
     * it.
     */
    private var fullscreen = false
    private var playbackPosition: Long = 0
    /**
     * Index of the clip window now shown: -1 until the first build, 0 after each build, then
     * updated by the progress listener, the position observer and releasePlayer.
     */
    private var currentWindow = -1
    /**
     * Set by releasePlayer and never cleared in this class, so onResume skips the first resume
     * (the projectVideo observer builds the player then) and rebuilds on every later one.
     */
    private var onPause = false
    private var ePlayer: PlayerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        initViewModel()
    }

    /**
     * Returns false when currentPosition lies inside any mark, both ends included, or at or before
     * a mark whose endMark is 0; true otherwise, including when there are no marks. With one mark
     * 1000..2000, position 1500 gives false and 2500 gives true; adding a mark 3000..0 makes 2500
     * false too. projectVideo must hold a value, or the !! throws.
     */
    private fun checkMark(currentPosition: Int): Boolean {
        var response: Boolean
        if (viewModel.projectVideo.value!!.mark.isNullOrEmpty()) {
            response = true
        } else {
            for (mark in viewModel.projectVideo.value!!.mark) {
                if (
                    (currentPosition >= mark.startMark && currentPosition <= mark.endMark) ||
                    (currentPosition <= mark.startMark && mark.endMark == 0)
                ) {
                    return false
                }
            }
            response = true
        }

        return response
    }

    /**
     * Wires the tabs, toolbar icons and player controls once per view; with no activity attached
     * it returns before wiring anything.
     */
    private fun initControls() {
        val supportFragmentManager = activity?.supportFragmentManager ?: return

        val vpEditor = requireView().findViewById<ViewPager>(R.id.vpEditor)
        vpEditor?.adapter = TabEditorAdapter(supportFragmentManager,
            object : SlideEditorFragment.IMarkClick {
                override fun onClick() {
                }
            })

        val icSettings: ImageView? = requireView().findViewById(R.id.icSettings)
        icSettings?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes the current project and the value 1 to SettingsActivity; projectVideo
                // must hold a value when the icon is tapped, or the !! throws.
                SettingsActivity.start(
                    activity as BaseActivity,
                    viewModel.projectVideo.value!!,
                    1
                )
            }
        })

        // Swipes reach chooseTab through onPageSelected, so the tab labels follow the page however
        // it changes.
        requireView().findViewById<ViewPager>(R.id.vpEditor)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                chooseTab(position)
            }
        })

        val tvTabSlide = requireView().findViewById<TextView>(R.id.tvTabSlide)
        // Page 0 is shown first, so the slide label starts selected.
        tvTabSlide?.isSelected = true
        requireView().findViewById<TextView>(R.id.tvTabSlide)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseTab(0)
            }
        })

        val tvTabSoundTrack = requireView().findViewById<TextView>(R.id.tvTabSoundTrack)
        tvTabSoundTrack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseTab(1)
            }
        })
        // These controls live inside the csPlayerControlView layout and are kept in fields for
        // setFullScreen and getTotalDuration.
        val fullscreenButton =
            requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
        ?.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        val exoPositionTv =
            requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
                ?.findViewById<TextView>(R.id.exo_position)
        val exoDurationTv = requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
            ?.findViewById<TextView>(R.id.exo_duration)
        seekBar = requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
            ?.findViewById(R.id.exo_progress)
        this.fullscreenButton = fullscreenButton
        exoPosition = exoPositionTv
        exoDuration = exoDurationTv
        // The cast needs frPlayerContainer to sit directly in a ConstraintLayout, otherwise it
        // throws.
        playerLayoutParams =
            requireView().findViewById<FrameLayout>(R.id.frPlayerContainer).layoutParams as ConstraintLayout.LayoutParams

        // setFullScreen flips fullscreen before isFulScreen is computed. Entering fullscreen
        // leaves fullscreen true, so every view under csMain is disabled except the fullscreen
        // button; leaving enables them all again.
        fullscreenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setFullScreen(fullscreen)
                val isFulScreen = !fullscreen
                val rootView: ConstraintLayout? =
                    requireView().findViewById(R.id.csMain)
                disableAllView(isFulScreen, rootView!!)
            }
        })

        val icSave = requireView().findViewById<ImageView>(R.id.icSave)
        icSave?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The preview is paused through the onPauseVideo observer before the dialog opens.
                val context = this@MainEditorFragment.context ?: return
                viewModel.onPauseVideo.value = true
                SaveOptionDialog(context, object : SaveOptionDialog.ISaveOptions {
                    // The two options differ only in isShare, which the outPutFileMerge observer
                    // reads to open the share chooser. isExporting stays true until that observer
                    // or errorProcess fires, so a pause and resume in between does not rebuild the
                    // player.
                    override fun onSaveToDevice() {
                        showProgress(activity as BaseActivity)
                        isExporting = true
                        isShare = false
                        val listVideo = arrayListOf<File>()
                        // Every gallery path goes to mergeVideo in project order, including clips
                        // whose file no longer exists, while the preview skips those.
                        viewModel.projectVideo.value!!.galleries!!.forEach {
                            listVideo.add(File(it.filePath))
                        }
                        viewModel.isUpload = false
                        viewModel.updateDB.value = true
                        viewModel.mergeVideo(context, listVideo)
                    }

                    override fun onSaveAndShare() {
                        showProgress(activity as BaseActivity)
                        isExporting = true
                        isShare = true
                        val listVideo = arrayListOf<File>()
                        viewModel.projectVideo.value!!.galleries!!.forEach {
                            listVideo.add(File(it.filePath))
                        }
                        viewModel.isUpload = false
                        viewModel.updateDB.value = true
                        viewModel.mergeVideo(context, listVideo)
                    }
                }).show()
            }
        })

        // Pauses the preview, then adds UploadFragment into frEditor.
        requireView().findViewById<ImageView>(R.id.icUpload).setOnClickListener {
            viewModel.onPauseVideo.value = true
            addFragment2(activity as BaseActivity, supportFragmentManager, UploadFragment(), R.id.frEditor)
        }

        val icBack = requireView().findViewById<ImageView>(R.id.icBack)
        icBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
    }

    private var fullscreenButton: ImageView? = null
    private var exoDuration: TextView? = null
    private var exoPosition: TextView? = null
    /**
     * Sum in milliseconds of the clip durations, filled by getTotalDuration.
     */
    private var totalDuration: Int = 0
    /**
     * isFull true means the player is fullscreen now, so the saved playerLayoutParams come back;
     * false stretches the container to MATCH_PARENT both ways. Each branch sets its matching icon.
     * Afterwards fullscreen is flipped and viewModel.isFullScreen receives the negation of the new
     * value, so a call made from windowed mode leaves it false.
     */
    private fun setFullScreen(isFull: Boolean) {
        val context = activity ?: return

        if (isFull) {
            fullscreenButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_out))
            requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)
                ?.layoutParams = playerLayoutParams
        } else {
            fullscreenButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_in))

            requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)
                ?.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        }

        fullscreen = !fullscreen
        viewModel.isFullScreen = !fullscreen
    }

    /**
     * Walks the tree depth first, setting isEnabled on every descendant, so isEnable false
     * disables them all. The fullscreen button is enabled again after each level, so it ends up
     * enabled and can always be used to leave fullscreen.
     */
    private fun disableAllView(isEnable: Boolean, viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            viewGroup.getChildAt(i).isEnabled = isEnable
            if (viewGroup.getChildAt(i) is ViewGroup) {
                disableAllView(
                    isEnable,
                    viewGroup.getChildAt(i) as ViewGroup
                )
            }
        }
        fullscreenButton?.isEnabled = true

    }

    /**
     * Every observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and is
     * added again for a new view.
     */
    private fun initViewModel() {
        // Each project emission clears both tracks and rebuilds the player from scratch, so tracks
        // removed from the project stop playing. Only the first audio of type 1 and the first of
        // type 2 are used; any others are ignored.
        viewModel.projectVideo.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                audio1 = null
                audio2 = null
                initializePlayer(it.galleries!!)

                if (!it.audioList.isNullOrEmpty()) {
                    val foundAudio1 = it.audioList?.firstOrNull { item -> item.type == 1 }
                    val foundAudio2 = it.audioList?.firstOrNull { item -> item.type == 2 }

                    if (foundAudio1 != null) {
                        audio1 = foundAudio1
                        foundAudio1.audioPath?.let { it1 -> initAudio1(it1) }
                    }
                    if (foundAudio2 != null) {
                        audio2 = foundAudio2
                        foundAudio2.audioPath?.let { it1 -> initAudio2(it1) }
                    }
                }

                // Clips flagged isDeleted are offered for removal. Confirming posts the trimmed
                // project, which re-enters this observer and rebuilds the player, and it leaves
                // the screen if nothing remains; cancelling leaves the screen at once.
                val galleryDelete = it.galleries!!.filter {
                    it.isDeleted
                }

                if (galleryDelete.isNotEmpty()) {
                    ConfirmDialog("The project has an error resource. Please remove them",
                        requireContext(),
                        listener = object : ConfirmDialog.IConfirm {
                            override fun onResultOK() {
                                it.galleries!!.removeAll(galleryDelete)
                                viewModel.projectVideo.postValue(it)
                                if (it.galleries!!.isEmpty()) {
                                    activity?.onBackPressed()
                                }
                            }

                            override fun onCancel() {
                                activity?.onBackPressed()
                            }
                        })
                        .show()
                }
            }
        })
        viewModel.errorProcess.observe(viewLifecycleOwner, Observer {
            // Null and empty messages are ignored.
            if (!it.isNullOrEmpty()) {
                val context = activity ?: return@Observer
                Log.d("hideProgress", "errorProcess")
                hideProgress(activity as BaseActivity)
                // A failed export is over too, so onResume rebuilds the player again.
                isExporting = false
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        })
        // Copies the merged file into the device gallery, reports its path and opens the share
        // chooser when the export came from the save-and-share option.
        viewModel.outPutFileMerge.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val context = activity ?: return@Observer
                Log.d("hideProgress", "outPutFileMerge")
                hideProgress(activity as BaseActivity)
                OptiUtils.exportMp4ToGallery(context, it.path)
                isExporting = false

                Toast.makeText(requireContext(), getString(R.string.successfully_saved) + it.path, Toast.LENGTH_LONG).show()

                if (isShare) {
                    share(it.path)
                }
            }
        })

        viewModel.outPutFileUpload.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val context = activity ?: return@Observer
                Log.d("hideProgress", "outPutFileUpload")
                hideProgress(activity as BaseActivity)
                OptiUtils.exportMp4ToGallery(context, it.path)
                isExporting = false
                Toast.makeText(
                    requireContext(),
                    R.string.send_to_server_successfully,
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        // currentWindow is set before the seek, so the next progress tick sees no window change
        // and does not send selectedChanged back. The player is paused and lands at the start of
        // that clip.
        viewModel.position.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                currentWindow = it
                ePlayer?.player?.playWhenReady = false
                exoPlayer?.seekTo(currentWindow, 0)
                checkDrawText(currentWindow)
            }
        })
        viewModel.setUpFullScreen.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                viewModel.isFullScreen = false
                // Resetting the flag makes the request one-shot; the re-dispatched false fails the
                // check above and does nothing.
                viewModel.setUpFullScreen.value = false

                // true restores the saved non-fullscreen layout, and the controls come back.
                setFullScreen(true)
                disableAllView(true, requireView().findViewById(R.id.csMain))
            }
        })

        viewModel.onPauseVideo.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                // Clearing the flag at once lets the next true pause the preview again.
                viewModel.onPauseVideo.value = false
                exoPlayer?.playWhenReady = false
            }
        })

        viewModel.currentPositionAudio.observe(viewLifecycleOwner, Observer {
        })


        // Reruns onResume's check: the player is rebuilt only if the fragment has been paused
        // before and no export is running.
        viewModel.reInitPlayExo.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                viewModel.reInitPlayExo.value = false
                onResume()
            }
        })
    }

    /**
     * Playback position in milliseconds as last reported by the control view's progress listener;
     * marks and audio start times are compared against it.
     */
    private var currentPosition = 0
    /**
     * Fits the largest box of the canvas ratio inside frPlayerContainer, centres it and applies it
     * to frContainer, the layer the texts are drawn on. Integer division truncates, and a
     * container not yet laid out measures 0x0, giving a 0x0 box. For C11 a 1080x1920 container
     * gives 1080x1080.
     */
    internal fun checkCanvas(setting: SettingProject) {
        val playerLayoutParams: ViewGroup.LayoutParams?
        val width = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val height = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0
        when (setting.canvas) {
            CanvasVideo.C11 -> {
                val minSize = if (width > height) height else width
                playerLayoutParams = FrameLayout.LayoutParams(minSize, minSize)
                playerLayoutParams.gravity = Gravity.CENTER
            }
            CanvasVideo.C45 -> {
                // A 1080x1920 container gives 1080x1350; a 1200x1200 one fails the check (1500 >
                // 1200) and gives 960x1200.
                playerLayoutParams = if ((width * 5 / 4 <= height)) {
                    FrameLayout.LayoutParams(width, width * 5 / 4)
                } else {
                    FrameLayout.LayoutParams(height * 4 / 5, height)
                }
                playerLayoutParams.gravity = Gravity.CENTER
            }
            CanvasVideo.C43 -> {
                // A 1080x1920 container gives 1080x810; a 1920x1080 one fails the check (1440 >
                // 1080) and gives 1440x1080.
                playerLayoutParams = if ((width * 3 / 4 <= height)) {
                    FrameLayout.LayoutParams(width, width * 3 / 4)
                } else {
                    FrameLayout.LayoutParams(height * 4 / 3, height)
                }
                playerLayoutParams.gravity = Gravity.CENTER
            }
            else -> {
                // A 1920x1200 container gives 1920x1080 (1920 * 9 / 16), and a 1920x900 one
                // 1600x900.
                playerLayoutParams = if ((width * 9 / 16 <= height)) {
                    FrameLayout.LayoutParams(width, width * 9 / 16)
                } else {
                    FrameLayout.LayoutParams(height * 16 / 9, height)
                }
                playerLayoutParams.gravity = Gravity.CENTER
            }
        }
        requireView().findViewById<FrameLayout>(R.id.frContainer)?.layoutParams = playerLayoutParams
        // Clip 0 is redrawn here, at its new size; the progress listener redraws on window changes.
        if (currentWindow <= 0) {
            removeTextView()
            if (viewModel.projectVideo?.value?.galleries?.get(currentWindow)?.listText?.isNotEmpty() == true) {
                drawText(viewModel.projectVideo.value!!.galleries!![currentWindow]!!.listText!!)
            }
        }
    }

    /**
     * Reads each clip's duration from file metadata and adds it to totalDuration; a clip that
     * fails to open or parse adds nothing. While exo_duration is still empty nothing is summed and
     * totalDuration stays 0.
     */
    internal fun getTotalDuration() {
        totalDuration = 0
        if (!exoDuration?.text.isNullOrEmpty()) {
            for (item in viewModel.projectVideo.value!!.galleries!!) {
                try {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(item.filePath)
                    val timeInMilliSec: Long =
                        retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                        ).toLong()
                    totalDuration += timeInMilliSec.toInt()
                    retriever.release()
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * The player's volume from before preload muted it; the preload finish restores it.
     */
    private var currentVolume: Float = 0.0f

    /**
     * True from a save choice until the merge result or an error arrives; while set, onResume does
     * not rebuild the player.
     */
    private var isExporting: Boolean = false
    /**
     * Chooses whether the outPutFileMerge observer opens the share chooser after saving.
     */
    private var isShare: Boolean = false
    /**
     * Keeps only galleries whose file exists, drops any previous player and pauses both tracks
     * before building a new one; when no file exists it leaves no player attached. The new player
     * is hidden behind the progress dialog, capped to SD video size, set to play when ready and
     * muted, so the preload pass in playerListener runs through the clips unseen and unheard.
     */
    internal fun initializePlayer(listGallery: List<Gallery>) {
        val checkListGallery = mutableListOf<Gallery>()
        listGallery.forEach {
            if (File(it.filePath).exists()) {
                checkListGallery.add(it)
            }
        }
        playbackPosition = 0
        currentWindow = 0
        exoPlayer?.release()
        exoPlayer = null
        ePlayer?.player = null

        mediaPlayer.pause()
        mediaPlayer2.pause()
        if (checkListGallery.isNotEmpty()) {
            try {
                Log.d("TIMELINE", "initializePlayer")
                // Restarts the preload pass that playerListener runs; track volume, the watchdog
                // and error handling all depend on this flag.
                hasLoadTotal = false
                requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.visibility =
                    View.GONE
                requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.hide()
                val context = activity ?: return
                showProgress(context as BaseActivity)
                val trackSelector = DefaultTrackSelector(context).apply {
                    setParameters(
                        buildUponParameters().setMaxVideoSizeSd()
                    )
                }

                exoPlayer =
                    SimpleExoPlayer.Builder(context)
                        .setTrackSelector(trackSelector)
                        .build()

                exoPlayer!!.playWhenReady = true
                exoPlayer!!.addListener(playerListener)
                val mediaSource = buildMediaSource(checkListGallery)
                exoPlayer!!.prepare(mediaSource, false, false)
                currentVolume = exoPlayer?.volume ?: 0.0f
                exoPlayer!!.volume = 0.0f
                exoPlayer!!.seekTo(0, 0)

                ePlayer?.setShowMultiWindowTimeBar(true)
                ePlayer?.player = exoPlayer

                requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.setPlayer(exoPlayer)
                requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.setShowMultiWindowTimeBar(true)
                requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.setProgressUpdateListener(
                    object : PlayerControlView.ProgressUpdateListener {
                        // Runs on every progress tick of the control view. A window change
                        // publishes the new index through selectedChanged.
                        override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
                            currentPosition = position.toInt()

                            if (currentWindow != exoPlayer?.currentWindowIndex ?: 0) {
                                currentWindow = exoPlayer?.currentWindowIndex ?: 0
                                viewModel.selectedChanged.value = currentWindow
                                // Each window change redraws the texts of the clip now playing.
                                checkDrawText(currentWindow)
                            }

                            // Marks and tracks are checked only while the video plays, so a paused
                            // video starts no audio; while paused during preload, only position 0
                            // is published.
                            if (exoPlayer?.isPlaying == true) {
                                checkPlayAudioOnBeetwenMark()
                                checkPlayAudio1()
                                checkPlayAudio2()
                                viewModel.currentPositionPlay.value = currentPosition
                            } else if (exoPlayer?.isPlaying == false && !hasLoadTotal) {
                                if (currentPosition == 0) {
                                    viewModel.currentPositionPlay.value = currentPosition
                                }
                            }
                        }
                    }
                )
                requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)
                    ?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.addListener(object :
                        TimeBar.OnScrubListener {
                        override fun onScrubMove(timeBar: TimeBar, position: Long) {

                        }

                        override fun onScrubStart(timeBar: TimeBar, position: Long) {

                        }

                        // Publishes currentPosition from the last progress tick, not the scrub
                        // position passed in.
                        override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                            viewModel.currentPositionPlay.value = currentPosition
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The preload cursor used by playerListener.
     */
    var preloadIndex = 0
    /**
     * Set once the preload pass has visited every clip. Until then the tracks stay silent, player
     * errors and the watchdog rebuild the player, and the paused progress listener publishes only
     * position 0.
     */
    var hasLoadTotal = false

    /**
     * Track lengths in milliseconds from file metadata; a track plays from its startAudioTime up
     * to startAudioTime plus this length.
     */
    private var durationAudio1: Long = 0
    private var durationAudio2: Long = 0
    /**
     * Runs the preload pass: each timeline change reads one clip's duration into mapDuration and,
     * once the player knows a duration, seeks to that clip and advances preloadIndex. With three
     * clips, indexes 0, 1 and 2 are visited on successive changes, and when preloadIndex reaches 3
     * the pass ends. Progress depends on further timeline changes arriving; if none comes within
     * 3.5 s, mRunnable rebuilds the player.
     */
    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            // Armed on every timeline change, even after preload is done, when mRunnable then does
            // nothing because hasLoadTotal is true.
            mHandler.postDelayed(mRunnable, 3500)
            val galleries = viewModel.projectVideo.value?.getGalleriesExits()
            if (!galleries.isNullOrEmpty() && !hasLoadTotal) {
                try {
                    val retriever = MediaMetadataRetriever()
                    // preloadIndex walks the clips one by one and is reset to 0
                    // once every clip has been visited.
                    retriever.setDataSource(galleries!![preloadIndex].filePath)
                    val timeInMilliSec: Long =
                        retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                        ).toLong()
                    retriever.release()
                    mapDuration[preloadIndex] = timeInMilliSec
                } catch (e: Exception) {
                    // An unreadable clip is recorded as 0; advancing still depends only on the
                    // player's duration check below.
                    mapDuration[preloadIndex] = 0
                }
                // A known duration means the current clip is loaded. removeCallbacks drops every
                // pending post of mRunnable, including the one queued above, so only the fresh
                // post stays armed while the player seeks to clip preloadIndex.
                if (ePlayer?.player?.duration != C.TIME_UNSET) {
                    mHandler.removeCallbacks(mRunnable)
                    exoPlayer?.seekTo(preloadIndex, 0)
                    preloadIndex++
                    mHandler.postDelayed(mRunnable, 3500)
                    Log.d("TIMELINE", "$preloadIndex")

                }

                // Every clip visited: stops the watchdog, pauses, shows the player and its
                // controls and marks preload as done.
                if (preloadIndex == galleries.size) {
                    mHandler.removeCallbacks(mRunnable)
                    preloadIndex = 0
                    exoPlayer?.playWhenReady = false
                    requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<PlayerControlView>(R.id.csPlayerControlView)?.show()
                    hasLoadTotal = true

                    // The rest runs in a later main-looper message, after this callback has
                    // returned: back to the start, volume restored, view reattached, position 0
                    // published, total duration summed, canvas sized and the progress dialog
                    // closed.
                    Handler().post(object : Runnable {
                        override fun run() {
                            exoPlayer?.seekTo(0, 0L)
                            exoPlayer?.volume = currentVolume
                            ePlayer?.player = exoPlayer
                            viewModel.currentPositionPlay.value = 0
                            getTotalDuration()
                            checkCanvas(viewModel.projectVideo.value!!.setting)
                            Log.d("hideProgress", "onTimelineChanged")
                            hideProgress(activity as BaseActivity)
                        }
                    })
                }
            }
        }

        // During preload an error restarts the whole build; after it, errors are only logged.
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.v("TIMELINE", "onPlayerError: $error")
            if (!hasLoadTotal) {
                initializePlayer(viewModel.projectVideo.value!!.galleries!!)
            }
        }

        // Pausing the video pauses both tracks; checkPlayAudio1 and checkPlayAudio2 seek and
        // restart them on the next playing tick.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (!isPlaying) {
                mediaPlayer.pause()
                mediaPlayer2.pause()
            }
        }
    }

    // Reloads the player if the timeline has not finished loading in time
    private val mHandler = Handler()
    /**
     * Does nothing once preload is done or the project has no galleries; otherwise the rebuild
     * restarts the preload pass from a fresh player. projectVideo must hold a value when it fires.
     */
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!viewModel.projectVideo.value!!.galleries.isNullOrEmpty() && !hasLoadTotal) {
                initializePlayer(viewModel.projectVideo.value!!.galleries!!)
            }
        }
    }

    /**
     * Clip index to duration in milliseconds, 0 where metadata could not be read; filled during
     * preload.
     */
    private var mapDuration: HashMap<Int, Long> = hashMapOf()


    /**
     * Chains one progressive source per existing file in list order, so window i is the i-th
     * gallery whose file exists, and wraps the chain in a MergingMediaSource with that single
     * child. The plain path parses to a URI without a scheme, which the default data source reads
     * as a local file.
     */
    private fun buildMediaSource(list: List<Gallery>): MediaSource {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            requireContext(),
            "video-connector"
        )
        val mediaSourceFactory: ProgressiveMediaSource.Factory =
            ProgressiveMediaSource.Factory(dataSourceFactory)

        val mediaSourceConcatenating = ConcatenatingMediaSource()

        list.forEach {
            if (File(it.filePath).exists()) {
                mediaSourceConcatenating.addMediaSource(mediaSourceFactory.createMediaSource(Uri.parse(it.filePath)))

            }
        }

        return MergingMediaSource(mediaSourceConcatenating)
    }

    /**
     * Rebuilds from the first clip, not from the saved position, and only after an earlier pause
     * while no export is running.
     */
    override fun onResume() {
        super.onResume()
        if (onPause) {
            if (!viewModel.projectVideo.value!!.galleries.isNullOrEmpty() && !isExporting)
                initializePlayer(viewModel.projectVideo.value!!.galleries!!)
        }

    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    /**
     * Stores the window and position at release time in currentWindow and playbackPosition; the
     * exoPlayer field keeps pointing at the released player until initializePlayer replaces it.
     */
    private fun releasePlayer() {
        onPause = true
        // A pending preload watchdog would build a player while the screen is away; onResume
        // builds it again.
        mHandler.removeCallbacks(mRunnable)
        exoPlayer?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.release()
        }
    }

    /**
     * Called on each playing progress tick, so it beeps whenever the position is inside a mark,
     * both ends included; only the first matching mark is looked at.
     */
    private fun checkPlayAudioOnBeetwenMark() {
        if (!viewModel.projectVideo.value?.mark.isNullOrEmpty()) {
            val mark = viewModel.projectVideo.value?.mark?.firstOrNull {
                currentPosition >= it.startMark && currentPosition <= it.endMark
            }

            if (mark != null) {
                playAudioMark()
            }
        }
    }

    /**
     * MediaPlayer.create returns null when the sound can't be loaded; then nothing plays and
     * creation is tried again on the next hit.
     */
    private fun playAudioMark() {
        if (mPlayerMark == null) {
            mPlayerMark = MediaPlayer.create(context, R.raw.beep)
        }

        mPlayerMark?.start()

        Log.d("PLAY_AUDIO_MARK", "$currentPosition")
    }

    /**
     * Treats 0 as the slide tab and 1 as the soundtrack tab, and pauses the preview only when the
     * page really changes. Setting currentItem fires onPageSelected, which calls back here; the
     * page then already matches, so that second call neither pauses nor changes the page.
     */
    private fun chooseTab(type: Int) {
        requireView().findViewById<TextView>(R.id.tvTabSlide)?.isSelected = type == 0
        requireView().findViewById<TextView>(R.id.tvTabSoundTrack)?.isSelected = type == 1
        if (requireView().findViewById<ViewPager>(R.id.vpEditor)?.currentItem != type) {
            viewModel.onPauseVideo.value = true
        }

        requireView().findViewById<ViewPager>(R.id.vpEditor)?.currentItem = type
    }


    /**
     * type 0 looks for a mark starting exactly at atPosition, any other type for one ending there;
     * null when none matches or the project has no marks.
     */
    private fun getMark(atPosition: Int, type: Int): Mark? {
        val listMark = viewModel.projectVideo.value?.mark
        if (listMark.isNullOrEmpty()) {
            return null
        } else {
            if (type == 0) {
                return listMark.firstOrNull {
                    it.startMark == atPosition
                }
            } else {
                return listMark.firstOrNull {
                    it.endMark == atPosition
                }
            }
        }
    }

    /**
     * Scoped to the activity, so every fragment of that activity using activityViewModels shares
     * this instance and its LiveData.
     */
    private val viewModel: EditorViewModel by activityViewModels()

    /**
     * First audio of type 1 in the project, or null; cleared on every project emission.
     */
    private var audio1: Audio? = null
    /**
     * Releases the previous track player and prepares a new one synchronously on the calling
     * thread, muted until preload finishes, then reads the file's length into durationAudio1. Any
     * failure is only printed.
     */
    internal fun initAudio1(path: String) {
        try {
            mediaPlayer.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer.reset()
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            mediaPlayer.setVolume(0f, 0f)
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            val timeInMilliSec: Long =
                retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                ).toLong()
            durationAudio1 = timeInMilliSec
            retriever.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var audio2: Audio? = null
    /**
     * Same steps as initAudio1, for the type 2 track with mediaPlayer2 and durationAudio2.
     */
    internal fun initAudio2(path: String) {
        try {
            mediaPlayer2.release()
            mediaPlayer2 = MediaPlayer()
            mediaPlayer2.reset()
            mediaPlayer2.setDataSource(path)
            mediaPlayer2.prepare()
            mediaPlayer2.setVolume(0f, 0f)
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            val timeInMilliSec: Long =
                retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                ).toLong()
            durationAudio2 = timeInMilliSec
            retriever.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Created with the fragment, so the pause and release calls always have an instance even when
     * the project has no audio.
     */
    private var mediaPlayer = MediaPlayer()
    private var mediaPlayer2 = MediaPlayer()
    /**
     * Starts the track when currentPosition is inside its window, the track is not already playing
     * and the video is playing, seeking to the offset into the track. With startAudioTime 2000 and
     * a 30000 ms track the window is 2000 to 32000, and at 5000 the track seeks to 3000. Volume is
     * raised only after preload, so starts during preload stay silent.
     */
    private fun checkPlayAudio1() {
        if (audio1 != null && audio1!!.startAudioTime <= currentPosition && currentPosition.toLong() <= durationAudio1 + audio1!!.startAudioTime) {
            if (!mediaPlayer.isPlaying && exoPlayer?.isPlaying == true) {
                if (hasLoadTotal) {
                    mediaPlayer.setVolume(1f, 1f)
                }

                var currentPositionAudio =
                    currentPosition.toLong() - audio1!!.startAudioTime

                mediaPlayer.seekTo(currentPositionAudio.toInt())
                mediaPlayer.start()
                Log.d("PLAY_AUDIO", "currentPositionAudio: ${currentPositionAudio}")
            }
        }
    }

    /**
     * Same rule as checkPlayAudio1, for audio2, mediaPlayer2 and durationAudio2.
     */
    private fun checkPlayAudio2() {
        if (audio2 != null && audio2!!.startAudioTime <= currentPosition && currentPosition.toLong() <= durationAudio2 + audio2!!.startAudioTime) {
            if (!mediaPlayer2.isPlaying && exoPlayer?.isPlaying == true) {
                if (hasLoadTotal) {
                    mediaPlayer2.setVolume(1f, 1f)
                }

                var currentPositionAudio =
                    currentPosition.toLong() - audio2!!.startAudioTime

                mediaPlayer2.seekTo(currentPositionAudio.toInt())
                mediaPlayer2.start()
                Log.d("PLAY_AUDIO", "currentPositionAudio: ${currentPositionAudio}")
            }
        }
    }

    /**
     * Collects the TextViews first and removes them afterwards, because removing while walking by
     * index would shift later children and skip some. Other children of frContainer stay.
     */
    private fun removeTextView() {
        if (requireView().findViewById<FrameLayout>(R.id.frContainer) != null) {
            val textCount =
                requireView().findViewById<FrameLayout>(R.id.frContainer)?.childCount ?: 0
            val listTV: MutableList<TextView> = mutableListOf()
            for (i in 0 until textCount) {
                if (requireView().findViewById<FrameLayout>(R.id.frContainer)
                        ?.getChildAt(i) is TextView
                ) {
                    listTV.add(
                        requireView().findViewById<FrameLayout>(R.id.frContainer)
                            ?.getChildAt(i) as TextView
                    )
                }
            }

            listTV.forEach {
                requireView().findViewById<FrameLayout>(R.id.frContainer)?.removeView(it)
            }

        }
    }

    /**
     * Adds one TextView per decoration to frContainer, with margins that scale the stored left and
     * top by the container's current size: left 0.25 on a 1080 px wide container gives a 270 px
     * margin. The return on a missing context leaves drawText entirely, skipping the remaining
     * texts; a null id or position, or a colour code parseColor rejects, throws.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        listChild.forEach {
            val context = this.context ?: return
            val text = TextView(context)
            text.id = it.id!!
            text.textSize = it.textSize
            text.setTextColor(Color.parseColor(it.colorCode))
            val wI = requireView().findViewById<FrameLayout>(R.id.frContainer)?.width ?: 0
            val hI = requireView().findViewById<FrameLayout>(R.id.frContainer)?.height ?: 0

            // Position values are fractions of the container size
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams
                    .WRAP_CONTENT
            )
            layoutParams.leftMargin = (it.position?.left!! * wI).toInt()
            layoutParams.topMargin = (it.position?.top!! * hI).toInt()
            text.layoutParams = layoutParams
            text.text = it.text
            text.setTypeface(text.typeface, it.typeFace)
            requireView().findViewById<FrameLayout>(R.id.frContainer)?.addView(text)
        }
    }

    /**
     * Clears the overlay, then draws the texts of the gallery at that index if it has any.
     */
    private fun checkDrawText(currentWindows: Int) {
        removeTextView()
        if (viewModel.projectVideo?.value?.galleries?.get(currentWindows)?.listText?.isNotEmpty() == true) {
            drawText(viewModel.projectVideo.value!!.galleries!![currentWindows]!!.listText!!)
        }
    }

    /**
     * Shares the file through FileProvider under the authority packageName plus .provider, which
     * must match the provider the app declares, with a read grant so the chosen app can open it.
     * bodyText is added only when non-empty.
     */
    fun share(path: String, bodyText: String? = null) {
        val requestFile: File = File(path)

        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().packageName + ".provider",
            requestFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        if (!bodyText.isNullOrEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText)
        }
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * releasePlayer runs here too, after onPause has already run it.
     */
    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    /**
     * Both track players live as long as the fragment and are released only here.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
        mediaPlayer2.release()
    }
}
