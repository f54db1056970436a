/*
 * Shows a video as a horizontal strip of frames sized to the view's width. When the width changes,
 * a background coroutine decodes evenly spaced frames from the URI given to setVideo, scales and
 * crops them, and posts the finished list back to the main thread. onDraw then lays the frames out
 * left to right. The URI must be set before the view first gets its width, because loading is
 * started only from onSizeChanged.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.util.LongSparseArray
import android.widget.RelativeLayout
import com.bravevel.video.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

class TimeLineView : RelativeLayout {
    /**
     * Frame decoding runs in this scope, and drawing state is updated only through mainScope.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val mainScope = CoroutineScope(Dispatchers.Main)

    private var mVideoUri: Uri? = null
    private var mPaint: Paint? = null
    private var mPaintThum: Paint? = null
    private var mHeightView = 0
    private var mWidthThumb = 0
    /**
     * Keys are frame indices starting at 0, and the list is replaced as a whole each time a load
     * finishes.
     */
    private var mBitmapList: LongSparseArray<Bitmap?>? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        mHeightView =
            context.resources.getDimensionPixelOffset(R.dimen.frames_video_height)
        mWidthThumb = context.resources.getDimensionPixelOffset(R.dimen.thumb_width)
        // A layout skips onDraw unless told otherwise, and the frames are drawn there.
        setWillNotDraw(false)
        initPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only padding and the suggested minimum set the wanted width, so in practice the parent's
        // spec decides it.
        val minW: Int = paddingLeft + paddingRight + suggestedMinimumWidth
        val w: Int = resolveSizeAndState(minW, widthMeasureSpec, 1)
        // The frame strip height comes from the dimension resource, plus vertical padding.
        val minH: Int = paddingBottom + paddingTop + mHeightView
        val h: Int = resolveSizeAndState(minH, heightMeasureSpec, 1)

        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Only a width change reloads frames. Each change starts its own load, and the list drawn
        // is from whichever load posts last.
        if (width != oldWidth) {
            getBitmap(width)
        }
    }

    /**
     * Any failure, including a missing duration or a missing first frame hit by the non-null
     * assertions, is sent to the default uncaught-exception handler instead of being swallowed.
     */
    private fun getBitmap(viewWidth: Int) = ioScope.launch {
        try {
            val thumbnailList: LongSparseArray<Bitmap?> = LongSparseArray<Bitmap?>()
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(context, mVideoUri)
            // Duration in microseconds, as expected by getFrameAtTime
            var videoLengthInUs: Long =
                mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                    .toInt() * 1000L
            val thumbnailHeight: Int = mHeightView
            val initialBitmap = mediaMetadataRetriever.getFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )!!
            // This keeps the first frame's aspect ratio at the strip height, e.g. a 1920x1080
            // frame at height 100 gives 1920/1080*100 = 177.
            val thumbnailWidth: Int =
                (initialBitmap.width.toFloat() / initialBitmap.height * thumbnailHeight).toInt()

            // The count is at least 11. For example, a view 1100 wide with 177-wide thumbs gives
            // ceil(6.2) = 7, which is raised to 11.
            var thumbnailCount: Int = ceil(viewWidth / thumbnailWidth.toFloat()).toInt()
            if (thumbnailCount < 11) {
                thumbnailCount = 11
            }

            //cut width
            val thumbnailInterval: Int = viewWidth / 11
            // For example, a 22 s video is 22,000,000 µs, which over 11 frames gives samples at 0,
            // 2 s, 4 s and so on up to 20 s.
            val videoInterval = videoLengthInUs / thumbnailCount
            for (i in 0 until thumbnailCount) {
                val position = i * videoInterval
                var bitmap = mediaMetadataRetriever.getFrameAtTime(
                    position,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                )
                // A frame that can't be decoded leaves its index absent from the list.
                bitmap?.let {
                    try {
                        val scaled = Bitmap.createScaledBitmap(it, thumbnailWidth, thumbnailHeight, false)
                        bitmap = scaled
                        bitmap = Bitmap.createBitmap(scaled, 0, 0, thumbnailInterval, scaled.height)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    thumbnailList.put(i.toLong(), bitmap)
                }
            }
            mediaMetadataRetriever.release()
            returnBitmaps(thumbnailList)
        } catch (t: Throwable) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t)
        }
    }

    private fun returnBitmaps(thumbnailList: LongSparseArray<Bitmap?>) {
        // Views may only be touched on the main thread, and invalidate() schedules onDraw with the
        // new list.
        mainScope.launch {
            mBitmapList = thumbnailList
            invalidate()
        }
    }

    private fun initPaint() {
        // Both paints use the same colour; the first only strokes, 10 px wide, and the second
        // fills and strokes.
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint?.color = Color.parseColor("#ffdf66")
        mPaint?.strokeWidth = 10f
        mPaint?.style = Paint.Style.STROKE
        mPaintThum = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaintThum?.style = Paint.Style.FILL_AND_STROKE
        mPaintThum?.color = Color.parseColor("#ffdf66")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mBitmapList?.let {
            var x = 0
            canvas.save()
            // Bitmaps are drawn unscaled and side by side, so x advances by each frame's own
            // width. Null entries add no gap.
            for (i in 0 until mBitmapList!!.size()) {
                mBitmapList!![i.toLong()]?.let { bm ->
                    canvas.drawBitmap(bm, x.toFloat(), 0f, null)
                    x += bm.width
                }
            }
        }
    }

    fun setVideo(data: Uri) {
        // Storing the URI does not start a load by itself; frames are read on the next width
        // change.
        mVideoUri = data
    }
}
