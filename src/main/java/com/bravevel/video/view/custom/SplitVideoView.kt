/*
 * Shows a video as a scrollable strip of thumbnail frames, with cuttable segments laid over it,
 * and turns segments into new gallery entries. setVideoUri must be called first: it reads the
 * duration synchronously, then extracts frames on the IO scope and hands them to drawBitmap on the
 * main thread. drawBitmap builds the strip, adds one full-width segment and sets the half-screen
 * padding that the scroll and cut maths rely on. Scrolling maps the scroll offset to a playback
 * time and reports it through onSeekTo when not playing, and scrollToX does the reverse. The
 * trimming icon splits the segment under the strip's centre and reports the new segment list
 * through onSplit, and reDrawUISplit puts such a list back.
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

class SplitVideoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Half the screen width once drawBitmap has run, and 0 before that; it is added to the scroll
     * offset to find the point under the screen centre.
     */
    private var padding = 0

    private var rvSplitVideo: RecyclerView? = null
    private var activity: BaseActivity? = null
    private var progressBar: ProgressBar? = null
    private var icTrimming: ImageView? = null
    private var vSeekbar: View? = null
    private var llFrame: LinearLayout? = null
    private var csMain: ConstraintLayout? = null
    private var scrollFrame: BravevelHorizontalScrollView? = null
    private var imgTemp: ImageView? = null
    private var llSplitDev: RelativeLayout? = null

    /**
     * This scope runs on IO, so every view change inside it is switched to Main.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Height and width of each thumbnail frame, read from the view's attributes in init and used
     * when scaling frames in getBitmap.
     */
    private var mHeightView = 0
    private var mWidthView = 0
    /**
     * Frames collected by getBitmap on the IO scope and turned into image views by drawBitmap.
     */
    private var mBitmap = ArrayList<Bitmap?>()

    /**
     * Gallery items shown in the split list; addNewVideoFromSplit appends to it and the adapter's
     * remove callback takes items out.
     */
    var listGallery = ArrayList<Gallery>()
    private var listener: ISplitVideo? = null
    /**
     * Playback time in milliseconds matching the current scroll offset, between 0 and
     * totalTimeVideo.
     */
    private var currentPosition = 0
    private var gallery: Gallery? = null
    /**
     * Set by the caller while the video plays; when true, scrolling does not send seek requests.
     */
    var isPlaying = false


    init {
        val view = inflate(context, R.layout.layout_split_video, this)
        rvSplitVideo = view.findViewById(R.id.rvSplitVideo)
        progressBar = view.findViewById(R.id.progressBar)
        icTrimming = view.findViewById(R.id.icTrimming)
        vSeekbar = view.findViewById(R.id.vSeekbar)
        llFrame = view.findViewById(R.id.llFrameSplit)
        csMain = view.findViewById(R.id.csMainSplit)
        scrollFrame = view.findViewById(R.id.scrollFrame)
        imgTemp = view.findViewById(R.id.imgTemp)
        llSplitDev = view.findViewById(R.id.llSplitDev)

        initAdapter()
        initControl()

        // The two dimensions fall back to the split layout dimension resources when the attribute
        // is not set.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SplitVideoView)
        mHeightView = typedArray.getDimension(0, resources.getDimension(R.dimen.height_layout_split)).toInt()
        mWidthView = typedArray.getDimension(1, resources.getDimension(R.dimen.width_layout_split)).toInt()

        typedArray.recycle()
    }

    /**
     * Keeps the activity and listener, then loads the duration before starting frame extraction,
     * so totalTimeVideo is set before any scroll or split maths runs.
     */
    fun setVideoUri(gallery: Gallery, activity: BaseActivity?, listener: ISplitVideo) {
        this.activity = activity
        this.listener = listener
        this.gallery = gallery
        getTotalTime(gallery)
        getBitmap(gallery)
    }

    private var mAdapter: SplitVideoAdapter? = null
    /**
     * Wires the split list; its split callback runs an animation whose end adds a new gallery
     * item, and its remove callback only changes listGallery.
     */
    private fun initAdapter() {

        mAdapter = SplitVideoAdapter(listGallery, object : SplitVideoAdapter.ISplit {
            override fun onSplit() {
                // The snapshot is scaled to the smaller of the screen width and the strip width,
                // so a strip wider than the screen is squeezed into one screen width.
                llFrame?.drawToBitmap()?.let {
                    val displayMetrics = DisplayMetrics()
                    (context as BaseActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                    var screenWidth = displayMetrics.widthPixels
                    if (screenWidth > (llFrame?.width ?: 0)) screenWidth = llFrame?.width ?: 0

                    val snapshot = Bitmap.createScaledBitmap(
                        it,
                        screenWidth,
                        llFrame?.height ?: 0,
                        false
                    )

                    imgTemp?.setImageBitmap(snapshot)

                    // A zoom from the anim resource and a move toward the list's width and y run
                    // together for one second.
                    val animationSet = AnimationSet(true)
                    animationSet.addAnimation(
                        AnimationUtils.loadAnimation(
                            BravevelApplication.getInstances().applicationContext,
                            R.anim.zoom_in
                        )
                    )
                    animationSet.addAnimation(
                        TranslateAnimation(
                            imgTemp?.x ?: 0f,
                            rvSplitVideo?.width?.toFloat() ?: 0f,
                            imgTemp?.y ?: 0f,
                            rvSplitVideo?.y ?: 0f
                        )
                    )
                    animationSet.duration = 1000

                    animationSet.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // The new item is added only after the animation ends, so the snapshot
                            // is hidden once it reaches the list.
                            addNewVideoFromSplit()
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                    })

                    imgTemp?.startAnimation(animationSet)
                }
            }

            // The contains check makes removing an item that is not in the list do nothing.
            override fun onRemove(gallery: Gallery) {
                if (listGallery.contains(gallery)) {
                    listGallery.remove(gallery)
                }
            }
        })
        rvSplitVideo?.adapter = mAdapter
    }

    /**
     * Finds the segment under the screen centre and adds a copy of the gallery item whose start
     * and end times are that segment's position scaled onto the video duration.
     */
    internal fun addNewVideoFromSplit() {
        ioScope.launch {
            var selectedLayout: LinearLayout? = null
            llSplitDev?.childCount?.let {
                if (it > 0) {
                    for (i in 0 until it) {
                        val childView = llSplitDev?.getChildAt(i) as LinearLayout
                        Log.d("SCROLL_SPLIT", "X = ${childView.x}, Y = ${childView.y}")
                        // Children are kept in position order, so the last child starting at or
                        // before the centre is the one under it.
                        if (childView.x <= currentScroll + padding) {
                            selectedLayout = childView
                        }
                    }

                    selectedLayout?.let { selected ->
                        withContext(Dispatchers.Main) {
                            imgTemp?.visibility = View.GONE
                            llFrame?.let { ll ->
                                val totalWith: Int = ll.width

                                gallery?.let {
                                    val gallery = it.copy()
                                    gallery.id = System.currentTimeMillis()
                                    // Example: padding 540, strip width 4080 (3000 of frames),
                                    // duration 60000 ms, segment x 1540 and width 600 give a start
                                    // of 1000 * 60000 / 3000 = 20000 ms and an end of 32000 ms.
                                    gallery.startTimeSplit =
                                        ((selected.x - padding) * totalTimeVideo / (totalWith - padding * 2)).toLong()
                                    gallery.endTimeSplit =
                                        ((selected.x - padding + selected.width) * totalTimeVideo / (totalWith - padding * 2)).toLong()
                                    listGallery.add(gallery)
                                    mAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private var totalTimeVideo = 0
    /**
     * On any failure, such as a missing duration, the error is printed and totalTimeVideo keeps
     * its old value, which is 0 on first use.
     */
    private fun getTotalTime(gallery: Gallery) {
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(gallery.filePath)
            totalTimeVideo =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
            mediaMetadataRetriever.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scrollable distance of the strip, set on the first scroll event and kept afterwards.
     */
    private var totalX = 0
    /**
     * Last horizontal scroll offset, read by the cut and add code to find the segment under the
     * centre.
     */
    private var currentScroll = 0
    private fun initControl() {

        scrollFrame?.setListener(object : BravevelHorizontalScrollView.IFrameScroll {
            override fun onLoadedFrame(isLoaded: Boolean) {
            }

            override fun onScroll(currentX: Int) {
                Log.d("SCROLL_SPLIT", "$currentX")
                Log.d("SCROLL_SPLIT", "LL WIDTH = ${llFrame?.width}")
                Log.d("SCROLL_SPLIT", "SCROLL WIDTH = ${scrollFrame?.width}")

                currentScroll = currentX
                if (totalX == 0) totalX = llFrame!!.width - scrollFrame!!.width
                // Example: duration 60000 ms, totalX 3000 and currentX 1500 give 60000 * 1500 /
                // 3000 = 30000 ms; the Long product avoids Int overflow on long videos.
                currentPosition = when {
                    currentX <= 0 -> 0
                    currentX >= totalX -> totalTimeVideo
                    else -> (totalTimeVideo.toLong() * currentX / totalX).toInt()
                }

                if (!isPlaying) listener?.onSeekTo(currentPosition.toLong())
            }

        })


        // Plays the cutting sound, then splits the segment under the screen centre into two at
        // that point.
        icTrimming?.setOnClickListener {
            ioScope.launch {
                playAudioCutting()
                var selectedLayout: LinearLayout? = null
                llSplitDev?.childCount?.let { childCount ->
                    if (childCount > 0) {
                        var newWidth = 0
                        var latestWidth = 0
                        var newX = 0
                        for (i in 0 until childCount) {
                            val childView = llSplitDev?.getChildAt(i) as LinearLayout
                            Log.d("SCROLL_SPLIT", "X = ${childView.x}, Y = ${childView.y}")

                            // Strict less-than, so a segment that starts exactly at the centre is
                            // not cut.
                            if (childView.x < currentScroll + padding) {
                                // Example: padding 540, scroll 1000, segment x 540 and width 3000
                                // give a first part 1000 wide at margin 0 and a second part 1998
                                // wide at margin 1002, which ends at 3540 like the original.
                                newWidth = (currentScroll + padding - childView.x).toInt()
                                latestWidth = childView.width - newWidth - 2
                                newX = (childView.x - padding).toInt()
                                selectedLayout = childView
                            }
                        }

                        selectedLayout?.let { selected ->
                            val layout1 = LinearLayout(context)
                            val layout2 = LinearLayout(context)

                            val param1 = RelativeLayout.LayoutParams(newWidth, LayoutParams.MATCH_PARENT)
                            val param2 = RelativeLayout.LayoutParams(latestWidth, LayoutParams.MATCH_PARENT)

                            param1.leftMargin = newX
                            // Margins count from llSplitDev's left padding, so this places the
                            // second part 2 pixels right of the centre, leaving a visible gap at
                            // the cut.
                            param2.leftMargin = currentScroll + 2

                            layout1.layoutParams = param1
                            layout2.layoutParams = param2

                            layout1.setBackgroundResource(R.drawable.bg_image_add)
                            layout2.setBackgroundResource(R.drawable.bg_image_add)
                            // The parts take the cut segment's place, so the children stay in
                            // position order.
                            withContext(Dispatchers.Main) {
                                val index = llSplitDev?.indexOfChild(selected) ?: 0
                                llSplitDev?.removeView(selected)
                                llSplitDev?.addView(layout1, index)
                                llSplitDev?.addView(layout2, index + 1)
                            }
                        }
                        // This list is sent even when no segment was cut, on the main thread,
                        // since the listener sets the undo and redo buttons.
                        withContext(Dispatchers.Main) {
                            val listLL = ArrayList<View>()
                            for (i in 0 until (llSplitDev?.childCount ?: 0)) {
                                llSplitDev?.getChildAt(i)?.let {
                                    listLL.add(it)
                                }
                            }
                            listener?.onSplit(listLL)
                        }
                    }
                }
            }
        }

    }

    /**
     * Replaces all segments with the given views, such as a list passed earlier to onSplit,
     * keeping their order.
     */
    fun reDrawUISplit(listSplit: ArrayList<View>) {
        llSplitDev?.removeAllViews()
        listSplit.forEach {
            llSplitDev?.addView(it)
        }
    }

    /**
     * A new player is made for each cut and releases itself when the sound finishes.
     */
    internal fun playAudioCutting() {
        val mPlayerCutting = MediaPlayer.create(context, R.raw.cutting)
        mPlayerCutting.setOnCompletionListener { it.release() }
        mPlayerCutting.start()
    }

    interface ISplitVideo {
        fun onSplit(listChild: ArrayList<View>)
        fun onSeekTo(position: Long)
    }

    /**
     * Reverse of the scroll mapping: example, position 30000 of 60000 ms on a 3000-pixel range
     * scrolls to 1500.
     */
    fun scrollToX(position: Int) {
        val scrollX = ((llFrame!!.width - scrollFrame!!.width).toLong() * position / totalTimeVideo).toInt()
        scrollFrame?.scrollTo(scrollX, 0)
    }

    /**
     * Takes a frame at the start of each second, makes every frame mWidthView wide except the
     * last, which is scaled to the share of a second that remains, then draws them on the main
     * thread.
     */
    private fun getBitmap(gallery: Gallery) {
        ioScope.launch {
            try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(gallery.filePath)
                val timeInMillis: Long = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                val totalTime = timeInMillis.toInt()
                var remainingTime = totalTime
                var end = 0
                // Takes one frame per step until the end of the video is reached
                while (remainingTime + end == totalTime) {
                    // This break on end reaching the duration is what stops the loop, since
                    // remainingTime plus end stays equal to totalTime.
                    if (end >= timeInMillis) break
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = retriever.getFrameAtTime(
                            TimeUnit.MICROSECONDS.convert(end.toLong(), TimeUnit.MILLISECONDS),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // A missing frame ends the strip; the frames taken so far are drawn.
                    if (bitmap == null) break
                    //Scale the bitmap to the desired size
                    var width = if (remainingTime > 1000) mWidthView else mWidthView * remainingTime / 1000
                    // Guards against a last share so small that the integer width rounds down to
                    // 0, which createScaledBitmap would reject.
                    if (width == 0) width = mWidthView

                    val out = Bitmap.createScaledBitmap(bitmap, width, mHeightView, false)
                    val frame = Bitmap.createBitmap(out, 0, 0, out.width, out.height)

                    // Example: with a 3500 ms video, frames are taken at 0, 1000, 2000 and 3000,
                    // and the last is half width; the step after it is 1500, which pushes end past
                    // the duration.
                    val step = if (remainingTime < 1000) remainingTime + 1000 else 1000
                    end += step
                    remainingTime = (timeInMillis - end).toInt()

                    mBitmap.add(frame)
                }

                withContext(Dispatchers.Main) {
                    drawBitmap()
                }
                retriever.release()
            } catch (throwable: Throwable) {
                Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), throwable)
            }
        }
    }

    /**
     * The first call swaps the progress bar for the trimming icon and the seek line; frames and
     * the first segment are added only when frames were extracted.
     */
    internal fun drawBitmap() {
        if (progressBar?.visibility == View.VISIBLE) {
            progressBar?.visibility = View.GONE
            icTrimming?.visibility = View.VISIBLE
            vSeekbar?.visibility = View.VISIBLE
        }

        if (mBitmap.isNotEmpty()) {
            for (bitmap in mBitmap) {
                val imageView = ImageView(context)
                imageView.setImageBitmap(bitmap)

                llFrame?.addView(imageView)
            }

            val displayMetrics = DisplayMetrics()
            (context as BaseActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)

            val screenWidth = displayMetrics.widthPixels

            // One segment spanning the whole strip is the starting state, and it is reported at
            // once, so the listener holds an initial segment list.
            val firstLL = LinearLayout(context)

            firstLL.layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

            firstLL.setBackgroundResource(R.drawable.bg_image_add)

            llSplitDev?.addView(firstLL)

            val list = ArrayList<View>()
            list.add(firstLL)
            listener?.onSplit(list)
            // Half the screen width at each end, which puts the strip's start under the screen
            // centre at scroll 0 when the scroller spans the screen.
            padding = screenWidth / 2
            llFrame?.setPadding(padding, 0, padding, 0)
            llSplitDev?.setPadding(padding, 0, padding, 0)
        }
    }
}
