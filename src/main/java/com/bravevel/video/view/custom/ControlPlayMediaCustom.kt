/*
 * A playback bar with a play/pause button, a seek bar and two time labels for a clip given as a
 * Gallery. The clip's duration comes from the file's metadata and sets the seek bar range. A play
 * tap starts a Handler loop that keeps copying the player's position into the labels, the bar and
 * the IMediaPlay listener until playback stops. In texture mode the player gets its source only
 * when the surface is ready, is left paused at zero once prepared, and is released when the view
 * leaves the window.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.content.res.TypedArray
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravevel.video.R
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.VideoUtils
import java.io.IOException

/**
 * Drives either a BravevelVideoView (setVideoView) or a TextureView with its own MediaPlayer
 * (setTexture); calls go through null-safe access, so whichever is unset is skipped.
 */
class ControlPlayMediaCustom(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    TextureView.SurfaceTextureListener,
    MediaPlayer.OnVideoSizeChangedListener {

    private var imgPlay: ImageView? = null
    private var tvStartDuration: TextView? = null
    private var seekBar: SeekBar? = null
    private var tvEndDuration: TextView? = null
    private var csControl: ConstraintLayout? = null
    /**
     * The progress loop reads the MediaPlayer's position only when this is true and a texture view
     * is set; nothing in this class sets it, so texture users must set it themselves.
     */
    var flagCheckTexture = false

    private var bravevelTextureView: TextureView? = null
    private var mVideoView: BravevelVideoView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var playerSurface: Surface? = null
    private var gallery: Gallery? = null
    var listener: IMediaPlay? = null


    fun setVideoView(view: BravevelVideoView, gallery: Gallery) {
        mVideoView = view
        this.gallery = gallery
        initVideoView(gallery)
    }

    /**
     * The new listener replaces any earlier one and may be null, which silences the isPlaying and
     * onPlaying callbacks.
     */
    fun setTexture(view: TextureView, gallery: Gallery , listener: IMediaPlay?) {
        bravevelTextureView = view
        // A new MediaPlayer on each call, in place of the one before; it gets its data source only
        // when the surface becomes available.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        this.gallery = gallery
        this.listener = listener
        initTextureView()
    }


    private fun initVideoView(gallery: Gallery) {
        mVideoView?.setVideoURI(Uri.parse(gallery.filePath))
        mVideoView?.requestFocus()
        initDataBindView()
    }

    /**
     * METADATA_KEY_DURATION is in milliseconds, so the seek bar runs in milliseconds too: a
     * 90-second clip gives a max of 90000, the same unit that seekTo and currentPosition use.
     */
    private fun initDataBindView() {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(gallery?.filePath)
        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
        mediaMetadataRetriever.release()

        tvStartDuration?.text = VideoUtils.secToTime2(0L)
        tvEndDuration?.text = VideoUtils.secToTime2(duration)
        seekBar?.max = duration.toInt()
    }


    private fun initTextureView() {
        bravevelTextureView?.surfaceTextureListener = this
        bravevelTextureView?.requestFocus()
        initDataBindView()
    }

    init {
        val v = View.inflate(context, R.layout.layout_control_playback_custom, this)
        imgPlay = v.findViewById(R.id.imgPlay)
        tvStartDuration = v.findViewById(R.id.tvStartDuration)
        seekBar = v.findViewById(R.id.seekBar)
        tvEndDuration = v.findViewById(R.id.tvEndDuration)
        csControl = v.findViewById(R.id.csControl)

        imgPlay?.setOnClickListener {
            playVideo()
        }


        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // Seeking waits until the finger lifts, not each progress change; in the example
            // above, releasing at the midpoint seeks whichever player is set to 45000 and reports
            // that position.
            override fun onStopTrackingTouch(sb: SeekBar?) {
                sb?.apply {
                    val position = this.progress
                    mVideoView?.seekTo(position)
                    mediaPlayer?.seekTo(position)
                    tvStartDuration?.text = VideoUtils.secToTime2(position.toLong())

                    listener?.onPlaying(position)
                }
            }
        })

        val a: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.ControlPlayMediaCustom, 0, 0
        )

        a.recycle()

    }

    /**
     * Toggles on the current state; with neither a video view nor a texture view set, both tests
     * are false and the tap does nothing.
     */
    private fun playVideo() {
        if ((mVideoView?.isPlaying == true) || (bravevelTextureView != null && mediaPlayer?.isPlaying == true)) {
            onVideoPause()
        } else if (mVideoView?.isPlaying == false || (bravevelTextureView != null && mediaPlayer?.isPlaying == false)) {
            onVideoStart()
        }
    }

    private fun onVideoStart() {
        if (!((mVideoView?.isPlaying == false) || (bravevelTextureView != null && mediaPlayer?.isPlaying == false))) return
        mVideoView?.start()
        mediaPlayer?.start()
        setIconPlay(false)
        mHandlerProgressUpdate.post(mRunnableProgressUpdate)
        listener?.isPlaying(true)
    }


    fun onVideoPause() {
        if (!((mVideoView?.isPlaying == true) || (bravevelTextureView != null && mediaPlayer?.isPlaying == true))) return
        mVideoView?.pause()
        mediaPlayer?.pause()
        setIconPlay(true)
        // One more run after pausing writes the final position; reRunnable then finds nothing
        // playing, so the loop stops.
        mHandlerProgressUpdate.post(mRunnableProgressUpdate)
        listener?.isPlaying(false)

    }


    /**
     * The argument picks the icon: true shows the play icon, as after a pause, and false shows the
     * pause icon.
     */
    fun setIconPlay(isPlaying: Boolean) {
        imgPlay?.setImageResource(if (isPlaying) R.drawable.ic_play_exo else R.drawable.ic_pause_exo)
    }

    /**
     * A Handler built with no Looper takes the looper of the thread that creates this view, so the
     * runnable runs on that thread.
     */
    private val mHandlerProgressUpdate = Handler()

    // Updates the position display and reschedules itself while playback runs
    private val mRunnableProgressUpdate: Runnable = object : Runnable {
        override fun run() {
            // With the flag false or no texture view, the video view is read, and 0 is used when
            // it is absent.
            val curTime: Int = if (flagCheckTexture && bravevelTextureView != null) {
                mediaPlayer?.currentPosition ?: 0
            } else {
                mVideoView?.currentPosition ?: 0
            }

            tvStartDuration?.text = VideoUtils.secToTime2(curTime.toLong())
            seekBar?.progress = curTime
            listener?.onPlaying(curTime)
            reRunnable()
        }
    }

    /**
     * Moves only the video view and the display; the MediaPlayer is not sought and the listener is
     * not told.
     */
    fun seekTo(position :Int){
        mVideoView?.seekTo(position)
        seekBar?.progress = position
        tvStartDuration?.text = VideoUtils.secToTime2(position.toLong())
    }



    /**
     * Posts with no delay, so while playing the update runs again on each pass of the looper, and
     * it ends once neither player reports playing.
     */
    private fun reRunnable(){
        if (!((mVideoView?.isPlaying == true) || (bravevelTextureView != null && mediaPlayer?.isPlaying == true))) return
        mHandlerProgressUpdate.post(mRunnableProgressUpdate)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        playerSurface?.release()
        val s = Surface(surface)
        playerSurface = s
        try {
            gallery?.apply {
                filePath?.let {
                    // A surface that comes back finds the player set up already: it starts again
                    // from idle.
                    mediaPlayer?.reset()
                    mediaPlayer?.setSurface(s)
                    mediaPlayer?.setDataSource(it)
                    mediaPlayer?.prepareAsync()
                    // Once prepared, starting, seeking to 0 and pausing leaves the player paused
                    // at the beginning, so the first play tap resumes from there.
                    mediaPlayer?.setOnPreparedListener {
                        mediaPlayer?.start()
                        mediaPlayer?.seekTo(0)
                        mediaPlayer?.pause()
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the screen lets go of the texture's player and its surface.
        mediaPlayer?.release()
        // With the player null, texture-mode calls do nothing until setTexture creates a new
        // player.
        mediaPlayer = null
        playerSurface?.release()
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {}


    /**
     * isPlaying reports each start and pause; onPlaying gets millisecond positions from the update
     * loop and from seek bar releases.
     */
    interface IMediaPlay {
        fun isPlaying(isPlaying: Boolean)
        fun onPlaying(currentPosition: Int)
    }


}
