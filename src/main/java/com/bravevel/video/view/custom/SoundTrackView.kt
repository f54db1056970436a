/*
 * Builds a horizontally scrolling strip of thumbnails for a list of video files, one thumbnail for
 * every 4000 ms of each file, and maps playback times to scroll offsets. setListGallery sizes the
 * strip, hooks up the scroll view, resets state and calls checkBitmap, which hands the file at
 * countGetBitmap to getBitmap. getBitmap extracts frames on an IO coroutine, adds each one as an
 * ImageView on the main thread, and then moves on to the next file, so files load one after
 * another. After the last file the strip and seek bar are shown, the progress bar is hidden and
 * the listener gets onLoadedFrame(true); scroll events are forwarded only from then on.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Gallery

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SoundTrackView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set on the main thread once every file has been processed; until then onScroll only records
     * the position in currentScroll.
     */
    internal var hasLoaded = false
    private var llFrame: LinearLayout? = null
    private var listGallery: List<Gallery>? = null
    var vSeekBar: View? = null
    internal var scrollFrame: BravevelHorizontalScrollView? = null
    internal var progressBar: ProgressBar? = null
    private var mapListFrame = HashMap<Int, ArrayList<Bitmap>>()
    /**
     * Index of the next file to load, and after each file the number already done; the chain ends
     * when it equals the list size.
     */
    internal var countGetBitmap = 0
    /**
     * Frame height and full frame width in pixels, read in init from the view's attributes, with
     * dimension resources as defaults.
     */
    internal var mHeightView = 0
    internal var mWidthView = 0
    /**
     * Starts as the value passed to setListGallery, which is used only for sizing. removeAllView
     * then zeroes it, and each file's duration is added back as that file loads.
     */
    private var totalTimeVideo = 0
    /**
     * Width of the thumbnail part of the strip only, without the extra screen width added after
     * it.
     */
    var containerWidth: Int = 0
        private set
    private var currentScroll: Int = 0
    private var mListener: BravevelHorizontalScrollView.IFrameScroll? = null

    init {
        val view = View.inflate(context, R.layout.layout_custom_soundtrack, this)
        llFrame = view.findViewById(R.id.llFrame)
        vSeekBar = view.findViewById(R.id.vSeekbar)
        scrollFrame = view.findViewById(R.id.scrollFrame)
        progressBar = view.findViewById(R.id.progressBar)
        val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.SoundTrackView)
        // Attribute index 0 is the height and index 1 the width; recycle may only run after both
        // reads.
        mHeightView = array.getDimension(0, resources.getDimension(R.dimen.frames_video_height)).toInt()
        mWidthView = array.getDimension(1, resources.getDimension(R.dimen.frames_video_width)).toInt()
        array.recycle()
    }

    /**
     * Order matters: setUpLayoutParams reads the passed total before removeAllView zeroes it.
     * checkBitmap comes last so loading starts from an empty strip with countGetBitmap at 0.
     */
    fun setListGallery(listGallery: List<Gallery>, listener: BravevelHorizontalScrollView.IFrameScroll, totalTimeVideo: Int) {
        this.listGallery = listGallery
        this.mListener = listener
        this.totalTimeVideo = totalTimeVideo
        setUpLayoutParams()
        if (scrollFrame != null) {
            scrollFrame!!.setListener(object : BravevelHorizontalScrollView.IFrameScroll {
                override fun onScroll(currentX: Int) {
                    Log.d("SCROLL", "currentX " + currentX)
                    currentScroll = currentX
                    if (hasLoaded && mListener != null) {
                        mListener!!.onScroll(currentX)
                    }
                }

                override fun onLoadedFrame(isLoaded: Boolean) {}
            })
        }
        removeAllView()
        checkBitmap()
    }

    private fun setUpLayoutParams() {
        val dm = DisplayMetrics()
        (context as BaseActivity).windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        // One full frame width per 4000 ms; for example, 20000 ms with 100 px frames gives 500 px.
        val framesWidth = totalTimeVideo * mWidthView / 4000
        llFrame?.layoutParams = FrameLayout.LayoutParams(framesWidth + width, mHeightView)
        // Times map onto the frames' width, as scrollToX maps them; the screen width after the
        // frames only lets the last one scroll under the playhead.
        containerWidth = framesWidth
    }

    internal fun checkBitmap() {
        // Does nothing once every file has been taken or when no list is set. Otherwise it loads
        // one file, and getBitmap calls back here for the next one.
        if (countGetBitmap < if (listGallery != null) listGallery!!.size else 0) {
            if (listGallery != null) {
                getBitmap(listGallery!![countGetBitmap])
            }
        }
    }

    fun removeAllView() {
        // Clears the strip and counters for a fresh load; a getBitmap coroutine that is already
        // running is not cancelled here.
        mapListFrame = HashMap()
        totalTimeVideo = 0
        progressBar?.visibility = View.VISIBLE
        countGetBitmap = 0
        llFrame?.removeAllViews()
    }

    private fun getBitmap(gallery: Gallery) {
        ioScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val retriever = MediaMetadataRetriever()
                    val timeInMillis = try {
                        retriever.setDataSource(gallery.filePath)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                    } catch (e: Exception) {
                        // A file that can't be opened or has no duration adds no frames; the next
                        // ones still load.
                        e.printStackTrace()
                        0L
                    }
                    // The duration is added even when no frame is extracted, so scrollToX maps
                    // times across all files.
                    totalTimeVideo = totalTimeVideo + timeInMillis.toInt()
                    var secCount = 0
                    val secPerFrame = 4000
                    var step: Int
                    var remainingTime = timeInMillis.toInt()
                    // The condition's first part stays true because each step sets remainingTime
                    // to duration minus secCount, so the loop runs until secCount reaches the
                    // duration. For example, 10000 ms gives frames at 0, 4000 and 8000, and the
                    // last one is half width.
                    while (secCount + remainingTime == timeInMillis.toInt() && secCount < timeInMillis) {
                        var bitmap: Bitmap? = null
                        try {
                            bitmap = retriever.getFrameAtTime(
                                    TimeUnit.MICROSECONDS.convert(secCount.toLong(), TimeUnit.MILLISECONDS),
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // A missing frame ends this file's thumbnails early, but the file still
                        // counts as done below.
                        if (bitmap == null) break
                        // the last, shorter frame gets a proportionally narrower width
                        var widthTemp = if (remainingTime > secPerFrame) mWidthView else mWidthView * remainingTime / secPerFrame
                        // With 100 px frames, any remainder under 40 ms rounds down to 0 px, so it
                        // falls back to a full-width frame.
                        if (widthTemp == 0) {
                            widthTemp = mWidthView
                        }
                        bitmap = Bitmap.createScaledBitmap(bitmap, widthTemp, mHeightView, false)
                        bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height)
                        val finalBitmap = bitmap
                        // Views are changed only on the main thread, and the loop waits for each
                        // draw to finish before it extracts the next frame.
                        withContext(Dispatchers.Main) { drawBitmap(finalBitmap) }
                        if (remainingTime < secPerFrame) {
                            step = remainingTime + secPerFrame // tính lại frame cuối còn lại
                            remainingTime = timeInMillis.toInt() - (secCount + step)
                            secCount += step
                        } else {
                            remainingTime = timeInMillis.toInt() - (secCount + secPerFrame)
                            secCount += secPerFrame
                        }
                    }
                    // Counted after the loop, so a file that failed to open or gave no frames
                    // still moves the chain forward.
                    countGetBitmap++
                    retriever.release()
                    // Only the last file sets hasLoaded and shows the strip; for any other file,
                    // checkBitmap starts the next one from this IO coroutine.
                    if (listGallery != null && countGetBitmap == listGallery!!.size) {
                        withContext(Dispatchers.Main) {
                            hasLoaded = true
                            scrollFrame?.visibility = View.VISIBLE
                            vSeekBar?.visibility = View.VISIBLE
                            progressBar?.visibility = View.GONE
                            mListener?.onLoadedFrame(true)
                        }
                    } else {
                        checkBitmap()
                    }
                }
            } catch (ignored: Exception) {

            } catch (e: Throwable) {
                // Exceptions that reach the catch above are dropped, so the chain stops at this
                // file. Other Throwables are passed to the default uncaught handler.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
            }
        }
    }

    /**
     * Runs on the main thread and adds the view at the end of the strip, so thumbnails appear in
     * time order.
     */
    internal fun drawBitmap(bitmap: Bitmap) {
        val imageView = ImageView(context)
        imageView.setImageBitmap(bitmap)
        llFrame?.addView(imageView)
    }

    fun scrollToX(position: Int) {
        val dm = DisplayMetrics()
        (context as BaseActivity).windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        if (llFrame != null) {
            // Because the strip is laid out as the frames plus one screen width, this equals the
            // thumbnail width.
            val totalScrollX = llFrame!!.width - width
            if (totalTimeVideo == 0) return
            // The multiplication is done as a Long to avoid Int overflow. For example, a 500 px
            // range, a 20000 ms total and position 8000 give 200 px.
            val currentPosition = totalScrollX.toLong() * position / totalTimeVideo
            scrollFrame?.scrollTo(currentPosition.toInt(), 0)
        }
    }


    /**
     * Picks milliseconds per frame by duration: 4000 up to 2 minutes, 10000 up to 5 minutes, 20000
     * up to 10 minutes, and 60000 beyond that; for example, 180000 ms gives 10000. getBitmap uses
     * a fixed 4000 instead.
     */
    private fun calculatorSecondPerFrame(duration: Long): Int {
        val div2m = 2 * 60 * 1000
        val div5m = 5 * 60 * 1000
        val div10m = 10 * 60 * 1000
        return if (duration <= div2m) {
            4000
        } else if (duration > div2m && duration <= div5m) {
            10000
        } else if (duration > div5m && duration <= div10m) {
            20000
        } else {
            60000
        }
    }
}
