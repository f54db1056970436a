/*
 * Runs a video-split screen: a SplitVideoView strip above an ExoPlayer preview, with undo/redo
 * over split snapshots and a save action. The shared DetailVideoViewModel supplies the gallery
 * item to edit. Its observer hands the item to the strip and builds the player, and the two stay
 * in sync through seek callbacks, the control view's progress listener and scrub events. Once the
 * player knows the duration, the preview container is resized to the project canvas ratio and the
 * text overlays are redrawn. Each split appends a snapshot of the strip's child views to mapUndo,
 * currentPoint selects which one is shown, and saving hands the strip's gallery list back to the
 * calling activity on success.
 */
package com.bravevel.video.view.detail_video.split

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bravevel.video.utils.Constant
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.custom.SplitVideoView
import com.bravevel.video.view.detail_video.DetailVideoViewModel
import java.io.File
import java.io.Serializable
import kotlin.math.min

class SplitVideoFragment : BaseFragment() {
    /**
     * Null while the screen is paused or stopped; onResume rebuilds it when it is null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Index into mapUndo of the snapshot now shown; the button states set by checkUndoRedo keep it
     * within 0 until mapUndo.size.
     */
    private var currentPoint = 0
    /**
     * Split snapshots keyed 0, 1, 2 and so on in insertion order, because onSplit always uses the
     * current size as the next key; created in initControls.
     */
    private lateinit var mapUndo: HashMap<Int, ArrayList<View>>
    val viewModel: DetailVideoViewModel by activityViewModels()
    /**
     * Builds a fresh player for the gallery file, attaches it to the preview and control views,
     * and links the control view to the split strip. The progress dialog shown here is hidden by
     * playerListener once the timeline has a duration, or by the error observer.
     */
    private fun initializePlayer(gallery: Gallery) {
        try {
            showProgress(activity as BaseActivity)
            //must release player before create new player
            if (player != null) {
                player!!.release()
                player = null
            }
            val controlView = requireView().findViewById<PlayerControlView?>(R.id.csPlayerControlView)
            if (controlView != null) {
                val fullBtn = controlView.findViewById<ImageButton?>(R.id.exo_fullscreen_icon)
                if (fullBtn != null) {
                    fullBtn.visibility = View.GONE
                }
            }
            val context: Context = this.context ?: return
            val trackSelector = DefaultTrackSelector(context)
            // Caps track selection at standard-definition video size.
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd())
            val simpleExoPlayerBuilder = SimpleExoPlayer.Builder(context)
            simpleExoPlayerBuilder.setTrackSelector(trackSelector)
            player = simpleExoPlayerBuilder.build()
            player?.playWhenReady = false
            player?.addListener(playerListener)
            val mediaSource: MediaSource = OptiUtils.buildMediaSource(Uri.fromFile(File(gallery.filePath)), context)
            // Prepares without resetting position or state; playback does not start because
            // playWhenReady was set to false above.
            player?.prepare(mediaSource, false, false)
            requireView().findViewById<PlayerView?>(R.id.playerViewSplitVideo)?.player = player

            controlView?.player = player

            player?.seekTo(0)
            // While the strip reports that it is playing, each progress tick scrolls it to the
            // playback position in milliseconds, cast to Int. When paused, the strip is left where
            // the user put it.
            controlView?.setProgressUpdateListener(object : PlayerControlView.ProgressUpdateListener {
                override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
                    val splitVideoView = requireView().findViewById<SplitVideoView?>(R.id.splitVideoView)
                    if (splitVideoView != null){
                        if (splitVideoView.isPlaying) {
                            splitVideoView.scrollToX(position.toInt())
                        }
                    }
                }
            })
            controlView?.findViewById<DefaultTimeBar?>(R.id.exo_progress)?.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubMove(timeBar: TimeBar, position: Long) {

                }

                override fun onScrubStart(timeBar: TimeBar, position: Long) {
                }

                // Only the end of a drag moves the strip, so it jumps once to the final scrubbed
                // position instead of following each move.
                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    val splitVideoView = requireView().findViewById<SplitVideoView?>(R.id.splitVideoView)
                    splitVideoView?.scrollToX(position.toInt())
                }
            })
        } catch (e: Exception) {
            // Any failure during setup is only logged, and the method ends with whatever player
            // state had been reached.
            e.printStackTrace()
        }

    }

    /**
     * Stops and releases the player and drops the reference, so onResume builds a replacement.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            if (player != null) {
                player!!.stop()
                player!!.release()
            }
        }
        player = null
    }

    /**
     * Adds one TextView per decoration to rlContainer, placed by fractions of the container size:
     * with a container 1080 px wide and position.left 0.25, leftMargin is 270. The loop stops
     * early if the fragment has no context.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        for (element in listChild) {
            val context = context ?: break
            val textView = TextView(context)
            // element.id, position, left and top must be non-null, and colorCode must be a string
            // Color.parseColor accepts, or this throws.
            textView.id = element.id!!
            textView.textSize = element.textSize
            textView.setTextColor(Color.parseColor(element.colorCode))
            val container = requireView().findViewById<FrameLayout?>(R.id.rlContainer)
            val mWidth = container?.width ?: 0
            val mHeight = container?.height ?: 0
            //set location view
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = (mWidth * element.position!!.left!!).toInt()
            params.topMargin = (mHeight * element.position!!.top!!).toInt()
            textView.layoutParams = params
            textView.text = element.text
            // Keeps the current typeface and applies element.typeFace as its style.
            textView.setTypeface(textView.typeface, element.typeFace)
            requireView().findViewById<FrameLayout>(R.id.rlContainer).addView(textView)
        }
    }

    /**
     * Resizes rlContainer to the largest centred box of the canvas ratio that fits inside
     * frPlayerContainer, then redraws the text overlays at the new size.
     */
    fun checkCanvas(setting: SettingProject) {
        val playerContainer = requireView().findViewById<FrameLayout?>(R.id.frPlayerContainer)
        val mWidth = playerContainer?.width ?: 0
        val mHeight = playerContainer?.height ?: 0
        // Each ratio tries full width first and falls back to full height. With a 1080 x 1200
        // container, C11 gives 1080 x 1080. C43 gives height 810, which fits, so 1080 x 810. C45
        // gives height 1350, which is too tall, so the width becomes 1200*4/5 = 960 and the box is
        // 960 x 1200.
        var params: FrameLayout.LayoutParams = when (setting.canvas) {
            CanvasVideo.C11 -> {
                val minValue = min(mWidth, mHeight)
                FrameLayout.LayoutParams(minValue, minValue)
            }
            CanvasVideo.C43 -> {
                val height = mWidth * 3 / 4
                if (height <= mHeight) {
                    FrameLayout.LayoutParams(mWidth, height)
                } else {
                    val width = mHeight * 4 / 3
                    FrameLayout.LayoutParams(width, mHeight)
                }
            }
            CanvasVideo.C45 -> {
                val height = mWidth * 5 / 4
                if (height <= mHeight) {
                    FrameLayout.LayoutParams(mWidth, height)
                } else {
                    val width = mHeight * 4 / 5
                    FrameLayout.LayoutParams(width, mHeight)
                }
            }
            else -> {
                // Any other canvas is treated as 16:9, and integer division truncates: a width of
                // 1080 gives a height of 607.
                val height = mWidth * 9 / 16
                if (height <= mHeight) {
                    FrameLayout.LayoutParams(mWidth, height)
                } else {
                    val width = mHeight * 16 / 9
                    FrameLayout.LayoutParams(width, mHeight)
                }
            }
        }


        params.gravity = Gravity.CENTER
        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.layoutParams = params
        // The redraw runs 500 ms later so that drawText reads rlContainer's size after the new
        // params have been applied. Removing the old TextViews first keeps overlays from doubling
        // when this runs again.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The screen may be gone by now.
                if (view == null) return
                removeTextView()
                val listText = viewModel.videoEdit.value!!.listText
                if (listText != null) {
                    drawText(listText)
                }
            }
        }, 500)
    }

    /**
     * Collects the TextViews first and removes them afterwards, because removing inside the index
     * loop would shift later children down and skip some.
     */
    private fun removeTextView() {
        val viewContainer: FrameLayout? = requireView().findViewById(R.id.rlContainer)
        if (viewContainer != null) {
            val count = viewContainer.childCount
            val list = ArrayList<TextView>()
            for (i in 0 until count) {
                if (viewContainer.getChildAt(i) is TextView) {
                    val childAt: TextView? = requireView().findViewById<FrameLayout>(R.id.rlContainer).getChildAt(i) as TextView?
                    list.add(childAt!!)
                }
            }
            for (view in list) {
                requireView().findViewById<FrameLayout>(R.id.rlContainer)?.removeView(view)
            }
        }
    }

    /**
     * On first start the videoEdit observer has usually built a player already, since LiveData
     * delivers once the view is started, so the null check avoids building a second one.
     */
    override fun onResume() {
        super.onResume()
        // The player is let go when the screen pauses, so it is built again when it comes back.
        if (player == null) viewModel.videoEdit.value?.let { initializePlayer(it) }
    }

    /**
     * Calling releasePlayer in both onPause and onStop does no harm: with player already null, it
     * only sets the reference to null again.
     */
    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    private fun initViewModel() {
        // Every new gallery value rebinds the strip and rebuilds the player.
        viewModel.videoEdit.observe(viewLifecycleOwner, Observer { gallery ->
            if (gallery != null) {
                requireView().findViewById<SplitVideoView?>(R.id.splitVideoView)?.setVideoUri(gallery, activity as BaseActivity, object: SplitVideoView.ISplitVideo{
                    override fun onSeekTo(position: Long) {
                        player?.seekTo(position)
                    }

                    // Appends the strip's children after this split as a new snapshot and moves
                    // currentPoint to it. Once two or more snapshots exist, undo is enabled and
                    // redo is disabled.
                    override fun onSplit(listChild: ArrayList<View>) {
                      mapUndo.put(mapUndo.size, listChild)
                        currentPoint = mapUndo.size -1
                        checkUndoRedo()
                    }
                })
                initializePlayer(gallery)
            }
        })

        // On success, returns the strip's gallery list under "GALLERY_LIST_SPLIT" with
        // Constant.REQUEST_SPLIT_VIDEO as the result code, then closes the activity. False and
        // null values are ignored.
        viewModel.splitSuccessfully.observe(viewLifecycleOwner, Observer { success ->
            if (success != null) {
                if (success) {
                    val intent = Intent()
                    intent.putExtra("GALLERY_LIST_SPLIT", requireView().findViewById<SplitVideoView>(R.id.splitVideoView).listGallery as Serializable)
                    activity?.setResult(Constant.REQUEST_SPLIT_VIDEO, intent)
                    activity?.finish()
                }

            }
        })

        // Null and empty messages are skipped; otherwise the progress dialog shown by
        // initializePlayer or by save is hidden and the message is shown.
        viewModel.errorProcess.observe(viewLifecycleOwner, Observer {
            it?.takeIf { message -> message.isNotEmpty() }?.let { error ->
                context?.let {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(it, error, Toast.LENGTH_LONG).show()
                }
            }
        })

    }
    /**
     * Player callbacks that drive the canvas layout, the progress dialog and the strip's playing
     * flag.
     */
    private val playerListener: Player.EventListener = object: Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            // C.TIME_UNSET means the duration is not yet known, so the layout waits until the
            // timeline reports a real one.
            if (player?.duration != C.TIME_UNSET){
                Handler().postDelayed(object : Runnable{
                    override fun run() {
                        // The screen may be gone by now.
                        if (view == null) return
                        checkCanvas(viewModel.videoEdit.value!!.setting)
                        hideProgress(activity as BaseActivity)

                    }
                }, 500)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
        }
        // Mirrors the playing state onto the strip, which the progress listener reads to decide
        // whether to follow playback.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            val splitVideoView = requireView().findViewById<SplitVideoView?>(R.id.splitVideoView)
            splitVideoView?.isPlaying = isPlaying
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_split_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    /**
     * Wires the close, save and undo/redo controls and creates the empty undo history, which must
     * exist before the strip's onSplit callback runs.
     */
    private fun initControls() {
        mapUndo = HashMap<Int, ArrayList<View>>()
        requireView().findViewById<ImageView>(R.id.icClose)?.setOnClickListener {
            // Close pops the activity's fragment back stack rather than finishing the activity.
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<ImageView>(R.id.ivSaveSplit)?.setOnClickListener {
            context?.let { ctx ->
                showProgress(ctx as BaseActivity)
                // Starts the split in the view model; the outcome arrives through the
                // splitSuccessfully or errorProcess observers.
                viewModel.splitVideos(ctx, requireView().findViewById<SplitVideoView>(R.id.splitVideoView).listGallery)
            }
        }
        // mapUndo has just been created and is empty, so this dims and disables both buttons.
        setUpUndoRedo()
        requireView().findViewById<ImageView>(R.id.icUndo)?.setOnClickListener {
            playAudioCutting()
            // Undo is only enabled while currentPoint is above 0, so the decrement stays in range.
            // The buttons are updated before the strip is redrawn from the selected snapshot.
            currentPoint--
            checkUndoRedo()
            reDrawSplit()

        }
        requireView().findViewById<ImageView>(R.id.icRedo)?.setOnClickListener {
            playAudioCutting()
            // Redo is only enabled below the newest entry, so the increment stays in range.
            currentPoint++
            checkUndoRedo()
            reDrawSplit()
        }
    }

    private fun setUpUndoRedo() {
        checkUndoRedo()
    }

    /**
     * Restores the strip from the snapshot at currentPoint; a missing key leaves the strip
     * unchanged.
     */
    private fun reDrawSplit(){
        val list = mapUndo.get(currentPoint)
        if (list != null){
            requireView().findViewById<SplitVideoView?>(R.id.splitVideoView)?.reDrawUISplit(list)
        }
    }

    /**
     * Maps the undo position to a button state for disableView: 0 before any split (the only entry
     * is the strip as first drawn), 1 at the newest entry, 2 at the oldest, 3 in between.
     */
    internal fun checkUndoRedo() {
        when {
            // The checks run in order: with two entries and currentPoint 1 the newest-entry case
            // wins (type 1), and with currentPoint 0 the oldest-entry case applies (type 2).
            mapUndo.size <= 1 -> {
                disableView(0)
            }
            currentPoint == mapUndo.size - 1 -> {
                disableView(1)
            }
            currentPoint == 0 -> {
                disableView(2)
            }
            else -> {
                disableView(3)
            }
        }
    }

    /**
     * Dims each disabled button to half alpha and turns off its clicks. Any type other than 0, 1
     * or 2 enables both buttons.
     */
    private fun disableView(type: Int) {
        when (type) {
            0 -> {
                //disable both of 2 button
                requireView().findViewById<ImageView>(R.id.icUndo).alpha = 0.5f
                requireView().findViewById<ImageView>(R.id.icRedo).alpha = 0.5f
                requireView().findViewById<ImageView>(R.id.icUndo).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.icRedo).setEnabled(false)
            }
            1 -> {
                //disable Redo
                requireView().findViewById<ImageView>(R.id.icUndo).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.icRedo).alpha = 0.5f
                requireView().findViewById<ImageView>(R.id.icUndo).setEnabled(true)
                requireView().findViewById<ImageView>(R.id.icRedo).setEnabled(false)
            }
            2 -> {
                //disable Undo
                requireView().findViewById<ImageView>(R.id.icUndo).alpha = 0.5f
                requireView().findViewById<ImageView>(R.id.icRedo).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.icUndo).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.icRedo).setEnabled(true)
            }
            else -> {
                //enable both of 2 button
                requireView().findViewById<ImageView>(R.id.icUndo).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.icRedo).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.icUndo).setEnabled(true)
                requireView().findViewById<ImageView>(R.id.icRedo).setEnabled(true)
            }
        }
    }

    private fun playAudioCutting(){
    }

}
