/*
 * Shows a horizontally scrollable strip of thumbnails for one video and lets the user cut that
 * strip into segments and copy a segment into a list. setVideoUri reads the duration, then
 * extracts frames in the background. drawBitmap then fills llFrame with thumbnails and llSplitDev
 * with one segment view, padding both by half the screen width. Scroll offsets map linearly to
 * milliseconds and are reported through ISplitVideo while isPlaying is false, and scrollToX maps
 * the other way. The trim icon splits the segment at the centre point in two, and the adapter's
 * onSplit animates a snapshot and then adds a Gallery copy timed from the chosen segment's
 * position.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.BravevelApplication
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Gallery
import com.bravevel.video.view.detail_video.split.SplitVideoAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdjustVideoView : LinearLayout {
    private var rvSplitVideo: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var icTrimming: ImageView? = null
    private var vSeekbar: View? = null
    private var llFrame: LinearLayout? = null
    private var csMain: ConstraintLayout? = null
    private var scrollFrame: BravevelHorizontalScrollView? = null
    private var imgTemp: ImageView? = null
    private var llSplitDev: RelativeLayout? = null
    private var activity: BaseActivity? = null
    private var listener: ISplitVideo? = null
    private var gallery: Gallery? = null
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Thumbnail height and full-second thumbnail width in pixels, read from the SplitVideoView
     * styleable with dimension resources as defaults.
     */
    private val mHeightView: Int
    private val mWidthView: Int
    /**
     * Filled by getBitmap on the IO dispatcher and read by drawBitmap only after the extraction
     * loop has finished.
     */
    private var mBitmap = ArrayList<Bitmap>()
    private var mAdapter: SplitVideoAdapter? = null
    /**
     * Scrollable range of the strip in pixels, computed on a scroll event and kept once it is
     * nonzero; while it is still 0 it is recomputed on the next event.
     */
    private var totalX = 0
    /**
     * The same list instance backs mAdapter, so items added here followed by notifyDataSetChanged
     * appear in rvSplitVideo.
     */
    var listGallery = ArrayList<Gallery>()
    private var currentPosition = 0
    /**
     * While true, scroll events still update currentPosition but do not call onSeekTo.
     */
    var isPlaying = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.layout_split_video, this)
        rvSplitVideo = findViewById(R.id.rvSplitVideo)
        progressBar = findViewById(R.id.progressBar)
        icTrimming = findViewById(R.id.icTrimming)
        vSeekbar = findViewById(R.id.vSeekbar)
        llFrame = findViewById(R.id.llFrameSplit)
        csMain = findViewById(R.id.csMainSplit)
        scrollFrame = findViewById(R.id.scrollFrame)
        imgTemp = findViewById(R.id.imgTemp)
        llSplitDev = findViewById(R.id.llSplitDev)
        initAdapter()
        initControl()
        rvSplitVideo?.visibility = GONE

        // Indexes 0 and 1 are read by position, so the attribute order in the styleable decides
        // which value is the height and which is the width.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SplitVideoView)
        mHeightView = ta.getDimension(0, context.resources.getDimension(R.dimen.height_layout_split)).toInt()
        mWidthView = ta.getDimension(1, context.resources.getDimension(R.dimen.width_layout_split)).toInt()
        ta.recycle()
    }

    /**
     * getTotalTime runs synchronously on the caller's thread, so totalTimeVideo is set before the
     * asynchronous getBitmap starts.
     */
    fun setVideoUri(gallery: Gallery, activity: BaseActivity?, listener: ISplitVideo) {
        this.activity = activity
        this.listener = listener
        this.gallery = gallery
        getTotalTime(gallery)
        getBitmap(gallery)
    }

    private fun initAdapter() {
        mAdapter = SplitVideoAdapter(
            listGallery,
            object : SplitVideoAdapter.ISplit {
                override fun onSplit() {
                    // A snapshot of the thumbnail strip, scaled to the frame's own size, is shown
                    // in imgTemp, which zooms and moves by offsets taken from rvSplitVideo's width
                    // and y over 1000 ms; the new item is added only when the animation ends.
                    llFrame?.drawToBitmap()?.let {
                        val bitmap = Bitmap.createScaledBitmap(
                            it,
                            llFrame?.width ?: 0,
                            llFrame?.height ?: 0,
                            false
                        )
                        imgTemp?.setImageBitmap(bitmap)
                        val animationSet = AnimationSet(true)
                        animationSet.addAnimation(
                            AnimationUtils.loadAnimation(
                                BravevelApplication.getInstances().applicationContext,
                                R.anim.zoom_in
                            )
                        )
                        animationSet.addAnimation(
                            TranslateAnimation(
                                imgTemp?.x ?: 0F,
                                rvSplitVideo?.width?.toFloat() ?: 0F,
                                imgTemp?.y ?: 0F,
                                rvSplitVideo?.y ?: 0F
                            )
                        )
                        animationSet.duration = 1000
                        animationSet.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}
                            override fun onAnimationEnd(animation: Animation?) {
                                addNewVideoFromSplit()
                            }

                            override fun onAnimationRepeat(animation: Animation?) {}
                        })
                        imgTemp?.startAnimation(animationSet)
                    }
                }

                // Removes by Gallery equality; a gallery not in the list leaves it unchanged.
                override fun onRemove(gallery: Gallery) {
                    if (listGallery.contains(gallery))
                        listGallery.remove(gallery)
                }
            })
        rvSplitVideo?.adapter = mAdapter
    }

    /**
     * Video length in milliseconds; it stays 0 if getTotalTime fails and is the scale for every
     * pixel/time conversion here.
     */
    private var totalTimeVideo: Int = 0

    internal fun addNewVideoFromSplit() {
        ioScope.launch {
            var selectedLayout: LinearLayout? = null
            val count = llSplitDev?.childCount ?: 0
            if (count > 0) {
                for (i in 0 until count) {
                    val childView = llSplitDev?.getChildAt(i) as LinearLayout
                    Log.d("SCROLL_SPLIT", "X = ${childView.x}, Y = ${childView.y}")
                    // The last child starting left of currentScroll + padding wins, which with the
                    // half-screen padding is the segment at the centre of the visible strip.
                    if (childView.x < currentScroll + padding) {
                        selectedLayout = childView
                    }
                }
                selectedLayout?.let { splitView ->
                    withContext(Dispatchers.Main) {
                        imgTemp?.visibility = GONE
                        llFrame?.let { frameLayout ->
                            val width = frameLayout.width
                            val newItem = gallery?.copy()
                            newItem?.let {
                                // The current time in milliseconds as id distinguishes the copy
                                // from the source gallery it was copied from.
                                it.id = System.currentTimeMillis()
                                // x is made relative to the padding and scaled by the thumbnail
                                // content width (frame width minus both paddings). With padding
                                // 540, frame width 2280, 12000 ms and a segment at x 840 of width
                                // 300, start is 300*12000/1200 = 3000 ms and end 600*12000/1200 =
                                // 6000 ms.
                                it.startTimeSplit = ((splitView.x - padding) * totalTimeVideo / (width - (padding * 2))).toLong()
                                it.endTimeSplit = ((splitView.x - padding + splitView.width) * totalTimeVideo / (width - (padding * 2))).toLong()
                                listGallery.add(it)
                                mAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getTotalTime(gallery: Gallery) {
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(gallery.filePath)

            // Duration in milliseconds
            val duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A null or non-numeric duration throws here and is caught, leaving totalTimeVideo
            // unchanged.
            totalTimeVideo = duration.toInt()
            mediaMetadataRetriever.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal var currentScroll = 0
    private fun initControl() {
        scrollFrame?.setListener(object : BravevelHorizontalScrollView.IFrameScroll {
            override fun onScroll(currentX: Int) {
                Log.d("SCROLL_SPLIT", currentX.toString())
                Log.d("SCROLL_SPLIT", "LL WIDTH = ${llFrame?.width}")
                Log.d("SCROLL_SPLIT", "SCROLL WIDTH = ${scrollFrame?.width}")
                currentScroll = currentX
                // llFrame includes the half-screen padding, so this difference is the scroll
                // distance available across the whole video.
                if (totalX == 0)
                    totalX = (llFrame!!.width.minus(scrollFrame!!.width))

                // Linear map onto 0..totalTimeVideo, clamped at both ends; the Long product avoids
                // Int overflow. With totalX 2000, currentX 500 and 10000 ms the position is 2500
                // ms. If totalX is still 0, every positive offset hits the clamp branch, so no
                // division by zero happens.
                currentPosition = when {
                    currentX <= 0 -> 0
                    currentX >= totalX -> totalTimeVideo
                    else -> (totalTimeVideo.toLong() * currentX / totalX).toInt()
                }

                if (!isPlaying)
                    listener?.onSeekTo(currentPosition.toLong())
            }

            override fun onLoadedFrame(isLoaded: Boolean) {}
        })

        icTrimming?.setOnClickListener {
            ioScope.launch {
                playAudioCutting()
                // Without llSplitDev the click does nothing beyond the sound.
                val count = llSplitDev?.childCount ?: return@launch
                var selectedLayout: LinearLayout? = null
                var widthVideoLeft = 0
                var widthVideoRight = 0
                var left = 0
                var mViewLeft: LinearLayout
                var mViewRight: LinearLayout
                for (i in 0 until count) {
                    val childView = llSplitDev?.getChildAt(i) as LinearLayout
                    Log.d("SCROLL_SPLIT", "X = ${childView.x}, Y = ${childView.y}")
                    if (childView.x < currentScroll + padding) {
                        // With padding 540, currentScroll 400 and a segment at x 540 of width
                        // 1200, the left piece is 400 wide at margin 0 and the right piece 798
                        // wide at margin 402, leaving a 2 px gap at the cut.
                        widthVideoLeft = (currentScroll + padding - (childView.x)).toInt()
                        widthVideoRight = childView.width - widthVideoLeft - 2
                        left = (childView.x - padding).toInt()
                        selectedLayout = childView
                    }
                }
                selectedLayout?.let { selected ->
                    mViewLeft = LinearLayout(context)
                    mViewRight = LinearLayout(context)
                    val parrams1 = RelativeLayout.LayoutParams(
                        widthVideoLeft,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    val parrams2 = RelativeLayout.LayoutParams(
                        widthVideoRight,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // RelativeLayout margins count from llSplitDev's left padding, so padding is
                    // subtracted from the child's x, and the cut point in margin terms is simply
                    // currentScroll.
                    parrams1.leftMargin = left
                    parrams2.leftMargin = currentScroll + 2
                    mViewLeft.layoutParams = parrams1
                    mViewRight.layoutParams = parrams2
                    mViewLeft.setBackgroundResource(R.drawable.bg_image_add)
                    mViewRight.setBackgroundResource(R.drawable.bg_image_add)

                    // Views are built on the IO dispatcher but attached on the main thread.
                    // The pieces take the cut segment's place, so the children stay in position order.
                    withContext(Dispatchers.Main) {
                        val index = llSplitDev?.indexOfChild(selected) ?: 0
                        llSplitDev?.removeView(selected)
                        llSplitDev?.addView(mViewLeft, index)
                        llSplitDev?.addView(mViewRight, index + 1)
                    }
                }
            }
        }
    }

    private fun playAudioCutting() {
        // The player releases itself when the clip completes, so no reference needs to be kept.
        val mp = MediaPlayer.create(context, R.raw.cutting)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    fun scrollToX(position: Int) {
        // Inverse of the scroll mapping: 2500 ms of 10000 ms over a 2000 px range gives x 500. It
        // relies on totalTimeVideo being nonzero and both views being laid out.
        val x = ((llFrame!!.width - scrollFrame!!.width).toLong() * position / totalTimeVideo).toInt()
        scrollFrame?.scrollTo(x, 0)
    }

    // Extracts one frame per second of the video in the background, then draws them on the main thread
    private fun getBitmap(gallery: Gallery) {
        ioScope.launch {
            try {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(gallery.filePath)

                // Get the source video's duration
                val duration =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                var totalMs = duration.toLong()

                var frame: Bitmap?
                val interval = 1000

                var cutLength: Int = totalMs.toInt()
                var pos = 0
                // cutLength is the time remaining after pos, so the loop in effect runs while pos
                // is below totalMs.
                while ((cutLength + pos) == totalMs.toInt() && totalMs > pos) {
                    frame = try {
                        // pos is in milliseconds but getFrameAtTime takes microseconds;
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame rather than the exact
                        // time.
                        mediaMetadataRetriever.getFrameAtTime(
                            TimeUnit.MICROSECONDS.convert(
                                pos.toLong(),
                                TimeUnit.MILLISECONDS
                            ), MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    // A missing or failed frame stops extraction; the frames taken so far are drawn.
                    if (frame == null) break

                    // Each thumbnail stands for one second, so the last partial second is drawn
                    // narrower: mWidthView 100 with 400 ms left gives width 40, and a width of 0
                    // falls back to full width.
                    val frameWidth = if (cutLength > interval) mWidthView else (mWidthView * cutLength / interval)
                    val bitmap =
                        Bitmap.createScaledBitmap(frame, if (frameWidth == 0) mWidthView else frameWidth, mHeightView, false)

                    // On the last partial second pos jumps past totalMs, ending the loop. For 2400
                    // ms, frames come from 0, 1000 and 2000 ms, the third 40% wide.
                    pos += if (cutLength < interval) {
                        interval + cutLength
                    } else {
                        interval
                    }
                    cutLength = (totalMs - pos).toInt()

                    mBitmap.add(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height))
                }

                withContext(Dispatchers.Main) {
                    // isDraw lets drawBitmap run only once for this view, even if getBitmap runs
                    // again.
                    if (!isDraw) {
                        drawBitmap()
                    }
                    isDraw = true
                }
                mediaMetadataRetriever.release()
            } catch (e: Throwable) {
                // Any failure, including a missing duration, goes to the thread's default uncaught
                // exception handler rather than being swallowed.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
            }
        }
    }

    /**
     * Half the screen width once drawBitmap has added thumbnails, 0 before; every segment lookup
     * and time conversion depends on it.
     */
    private var padding = 0
    private var isDraw = false

    /**
     * Runs on the main thread after extraction; the first block swaps the loading state for the
     * seek bar.
     */
    internal fun drawBitmap() {
        if (progressBar?.visibility == VISIBLE) {
            progressBar?.visibility = GONE
            icTrimming?.visibility = GONE
            vSeekbar?.visibility = VISIBLE
        }
        // With no thumbnails nothing is added and padding stays 0.
        if (mBitmap.isNotEmpty()) {
            for (i in mBitmap) {
                val imageView = ImageView(context)
                imageView.setImageBitmap(i)
                llFrame?.addView(imageView)
            }
            // Start - add 1 view in dev
            val dm: DisplayMetrics = DisplayMetrics()
            (context as BaseActivity).windowManager.defaultDisplay.getMetrics(dm)
            val screenWidth = dm.widthPixels
            val mViewLeft = LinearLayout(context)
            mViewLeft.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            mViewLeft.setBackgroundResource(R.drawable.bg_image_add)
            // A single segment spanning the whole strip is what the trim icon's first cut splits.
            llSplitDev?.addView(mViewLeft)
            // Finish - add 1 view in dev

            padding = screenWidth / 2

            // Half-screen padding on both sides lets the first and last thumbnails scroll to the
            // centre; llSplitDev gets the same padding so segment x values line up with thumbnail
            // positions.
            llFrame?.setPadding(padding, 0, padding, 0)
            llSplitDev?.setPadding(padding, 0, padding, 0)
        }
    }

    /**
     * Receives the playback position in milliseconds derived from scrolling, sent only while
     * isPlaying is false.
     */
    interface ISplitVideo {
        fun onSeekTo(pos: Long)
    }
}
