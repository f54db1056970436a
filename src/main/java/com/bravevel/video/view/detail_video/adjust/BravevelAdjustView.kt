/*
 * Shows a strip of video thumbnail frames and a tabbed panel for brightness, contrast, saturation
 * and hue, and sends the matching GlFilter to a listener. The init block inflates the layout,
 * reads the per-frame size, wires the five tabs to chooseAdjust and selects tab 0. setVideoUri
 * must come next: it stores the listener, sets the label scale, reads the duration, starts frame
 * extraction on an IO coroutine and loads the saved Adjust values. Each tab's raw 0..255 value and
 * its derived float live in shared fields, so setValue, chooseAdjust and setAdjust all read and
 * write the same state.
 */
package com.bravevel.video.view.detail_video.adjust

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar

import android.content.Context

import androidx.core.content.ContextCompat

import com.daasuu.epf.filter.GlFilter
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Adjust
import com.bravevel.video.model.Gallery

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.layout_adjust_video.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BravevelAdjustView constructor(
    context: Context, attrs: AttributeSet
) : LinearLayout(context, attrs) {
    /**
     * Frames appended on the IO coroutine in getBitmap and read on the main thread by drawBitmap,
     * which runs only after the loop has finished.
     */
    internal var mBitmap: ArrayList<Bitmap> = ArrayList()
    private var gallery: Gallery? = null
    private var listener: IFilterChange? = null
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Scale from a raw 0..255 value to the shown label; it stays 0 until setVideoUri sets it to
     * 100/256.
     */
    private var divP: Float = 0f
    private var padding: Int = 0
    private var activity: BaseActivity? = null
    /**
     * Video length in milliseconds from getTotalTime; it stays 0 if the metadata read fails, and
     * scrollToX divides by it.
     */
    var totalTimeVideo: Int = 0
    /**
     * Selected tab: 0 default, 1 brightness, 2 contrast, 3 saturation, 4 hue.
     */
    var type: Int = 0
    /**
     * Raw values default to 128, the midpoint; each m-prefixed float starts at what 128 maps to (0
     * for brightness and hue, 1 for contrast and saturation).
     */
    var brightness: Int = 128
    var mBrightness: Float = 0f
    var mContrast: Float = 1f
    var contrast: Int = 128
    var mSaturation: Float = 1f
    var saturation = 128
    var hue = 128
    var mHue: Float = 0f
    var position: Float = 0f

    /**
     * Size given to each frame bitmap in getBitmap; the last frame's width is narrowed to the time
     * left.
     */
    internal var mHeightView: Int = 0
    internal var mWidthView: Int = 0

    init {
        inflate(context, R.layout.layout_adjust_video, this)
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.BravevelAdjustView
        )
        // Index 0 and index 1 are taken to be the height and width entries of the BravevelAdjustView
        // styleable. Reordering its attributes would swap them. Missing values fall back to the
        // split layout dimensions.
        mHeightView =
            typedArray.getDimension(0, resources.getDimension(R.dimen.height_layout_split)).toInt()
        mWidthView = typedArray.getDimension(1, resources.getDimension(R.dimen.width_layout_split)).toInt()
        typedArray.recycle()

        // The tab views map to the type codes 0 to 4 used by setValue and chooseAdjust.
        llDefault?.setOnClickListener {
            chooseAdjust(0)
        }
        llBrightness?.setOnClickListener {
            chooseAdjust(1)
        }
        llContrast?.setOnClickListener {
            chooseAdjust(2)
        }
        llSaturation?.setOnClickListener {
            chooseAdjust(3)
        }
        llHue?.setOnClickListener {
            chooseAdjust(4)
        }

        // The listener is still null here, so this only styles the tabs and disables the seek bar;
        // no filter is sent.
        chooseAdjust(0)
    }

    /**
     * Order matters: divP is set before setAdjust, which formats labels with it; without it every
     * label would read -50. The frame strip fills in later, once the IO coroutine finishes.
     */
    fun setVideoUri(
        gallery: Gallery,
        activity: BaseActivity?,
        listener: IFilterChange,
        adjust: Adjust
    ) {

        this.activity = activity
        this.gallery = gallery
        this.listener = listener
        divP = 100f / 256f
        getTotalTime(gallery)
        getBitmap(gallery)
        setAdjust(adjust)

        // Only onStopTrackingTouch acts, so a filter is built once per drag instead of on every
        // progress step. Setting progress from code in chooseAdjust does not call it.
        vSeekBarAdjust?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                setValue(seekBar?.progress ?: 0)
            }
        })

    }

    /**
     * Stores the seek bar value for the current tab, derives its filter float and label, then
     * sends a filter built from all four floats. Label = (process * 100/256 - 50) truncated: 0
     * gives -50, 128 gives 0, 255 gives 49.
     */
    private fun setValue(process: Int) {
        val value = (process * divP - 50).toInt()
        when (type) {
            // Brightness: (p - 128) / 383, so 0 gives about -0.334, 128 gives 0, 255 gives about
            // 0.332.
            1 -> {
                brightness = process
                mBrightness = (brightness - 128.0f) / 383.0f
                tvBrightnessValue.text = value.toString()
            }
            // Contrast: 1 + (p - 128) / 255, so 0 gives about 0.498, 128 gives 1, 255 gives about
            // 1.498.
            2 -> {
                contrast = process
                mContrast = 1f + (contrast - 128.0f) / 255.0f
                tvContrastValue.text = value.toString()
            }
            // Saturation: 1 + (p - 128) / 128, so 0 gives 0, 128 gives 1, 255 gives about 1.99.
            3 -> {
                saturation = process
                mSaturation = 1f + (saturation - 128.0f) / 128.0f
                tvSaturationValue.text = value.toString()
            }
            else -> {
                hue = process
                mHue = (hue - 128.0f) / 128.0f
                tvHueValue.text = value.toString()
            }
        }
        // A non-default tab always sends the combined filter with all four current floats, so
        // adjustments made on other tabs stay in effect.
        val filter = if (type == 0) {
            FilterType.createGlFilter(FilterType.DEFAULT, context)
        } else {
            FilterType.createGlFilterMulti(
                FilterType.ALL,
                context,
                mBrightness, mContrast, mSaturation, mHue
            )
        }
        listener?.onSeekBarChange(filter)
    }

    /**
     * Reads the duration synchronously on the calling thread. A missing or non-numeric value
     * throws in toInt and is caught, leaving totalTimeVideo unchanged.
     */
    private fun getTotalTime(gallery: Gallery) {
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(gallery.filePath)
            totalTimeVideo =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    .toInt()
            mediaMetadataRetriever.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Grabs about one frame per second on Dispatchers.IO, scales each one to mHeightView tall,
     * then draws the strip on the main thread. Example with 2500 ms and mWidthView 100: frames at
     * 0, 1000 and 2000 ms, with widths 100, 100 and 50 (500 ms left). After the last one j jumps
     * to 3500 and the loop ends. A zero duration gives no frames.
     */
    private fun getBitmap(gallery: Gallery) {
        ioScope.launch {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(gallery.filePath)
                val mDuration =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                // i is the time left and j the frame time, both in ms; i is always recomputed as
                // duration - j, so the first test holds and the loop in effect runs while j <
                // duration.
                var i = mDuration.toInt()
                var j = 0
                // One frame per second; the last frame is narrowed to the remaining time
                while (i + j == mDuration.toInt() && j < mDuration) {
                    val timeMs = j.toLong()
                    var bitmap: Bitmap? = null
                    try {
                        // The retriever wants microseconds; CLOSEST_SYNC returns the nearest sync
                        // frame, so several frames can look alike.
                        bitmap = mediaMetadataRetriever.getFrameAtTime(
                            TimeUnit.MICROSECONDS.convert(
                                timeMs,
                                TimeUnit.MILLISECONDS
                            ), MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // A null frame ends the strip; the frames already collected are drawn.
                    if (bitmap == null) break
                    // A tail of 1000 ms or less gets a width in proportion to the time left; a
                    // result of 0 falls back to the full width.
                    val w =
                        (if (i <= 1000) mWidthView * i / 1000 else mWidthView).let {
                            if (it == 0) mWidthView else it
                        }
                    val scaledBitmap =
                        Bitmap.createScaledBitmap(bitmap, w, mHeightView, false)
                    // The crop covers the whole scaled bitmap.
                    val resizedBitmap = Bitmap.createBitmap(
                        scaledBitmap, 0, 0,
                        scaledBitmap.width, scaledBitmap.height
                    )
                    // With under 1000 ms left, j moves past the end, so i goes negative and this
                    // is the last frame.
                    j += if (i < 1000) i + 1000 else 1000
                    i = (mDuration - j).toInt()
                    mBitmap.add(resizedBitmap)
                }
                // View changes must happen on the main thread, hence the switch before drawBitmap.
                withContext(Dispatchers.Main) {
                    drawBitmap()
                }
            } catch (e: Throwable) {
                // Any failure, including a missing duration, goes to the thread's default
                // uncaught-exception handler rather than being dropped; the finally block still
                // releases the retriever.
                Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), e)
            } finally {
                mediaMetadataRetriever.release()
            }
        }
    }

    /**
     * Swaps the progress bar for the frame strip, then adds one ImageView per collected frame and
     * an overlay with the bg_image_add background. With no frames it only swaps the visibility.
     * Each call adds a fresh set of views.
     */
    internal fun drawBitmap() {
        if (progressBar?.visibility == VISIBLE) {
            progressBar?.visibility = GONE
            vSeekbar?.visibility = VISIBLE
        }
        if (mBitmap.isNotEmpty()) {
            for (bitmap in mBitmap) {
                val imageView = ImageView(context)
                imageView.setImageBitmap(bitmap)
                llFrameSplit?.addView(imageView)
            }
            val displayMetrics = DisplayMetrics()
            (context as BaseActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            val linearLayout = LinearLayout(context)
            linearLayout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            linearLayout.setBackgroundResource(R.drawable.bg_image_add)
            llSplitDev?.addView(linearLayout)
            // Half the screen width of padding on each side lets the first and last frames scroll
            // to the middle of the screen.
            padding = width / 2
            llFrameSplit?.setPadding(padding, 0, padding, 0)
            llSplitDev?.setPadding(padding, 0, padding, 0)
        }
    }

    /**
     * Selects a tab: highlights its name and value in yellow and the rest in white, then sends a
     * filter. Tab 0 dims and disables the seek bar. The other tabs enable it and move it to that
     * tab's stored raw value; no touch callback fires from code, so setValue does not run here.
     */
    private fun chooseAdjust(i: Int) {
        if (context == null) return
        type = i
        when (i) {
            0 -> {
                vSeekBarAdjust?.alpha = 0.7f
                vSeekBarAdjust?.isEnabled = false

                tvDefaultName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )
                tvDefaultValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )

                tvBrightnessValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvHueName?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                tvHueValue?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            }
            1 -> {
                vSeekBarAdjust?.alpha = 1.0f
                vSeekBarAdjust?.isEnabled = true
                vSeekBarAdjust?.progress = brightness

                tvBrightnessValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )
                tvBrightnessName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )

                tvDefaultName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvDefaultValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvHueName?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                tvHueValue?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            }
            2 -> {
                vSeekBarAdjust?.alpha = 1.0f
                vSeekBarAdjust?.isEnabled = true
                vSeekBarAdjust?.progress = contrast

                tvContrastName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )
                tvContrastValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )

                tvDefaultName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvDefaultValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvHueName?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                tvHueValue?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            }
            3 -> {
                vSeekBarAdjust?.alpha = 1.0f
                vSeekBarAdjust?.isEnabled = true
                vSeekBarAdjust?.progress = saturation

                tvSaturationName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )
                tvSaturationValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorYellow
                    )
                )

                tvDefaultName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvDefaultValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvHueName?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                tvHueValue?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            }
            else -> {
                vSeekBarAdjust?.alpha = 1.0f
                vSeekBarAdjust?.isEnabled = true
                vSeekBarAdjust?.progress = hue

                tvHueName?.setTextColor(ContextCompat.getColor(context, R.color.colorYellow))
                tvHueValue?.setTextColor(ContextCompat.getColor(context, R.color.colorYellow))

                tvDefaultName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvDefaultValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvBrightnessName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvContrastValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationName?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
                tvSaturationValue?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorWhite
                    )
                )
            }
        }
        // Selecting tab 0 sends the default filter, which leaves the stored adjustments out of the
        // preview until another tab is chosen; they are not cleared.
        val filter = if (type == 0) {
            FilterType.createGlFilter(FilterType.DEFAULT, context)
        } else {
            FilterType.createGlFilterMulti(
                FilterType.ALL,
                context,
                mBrightness, mContrast, mSaturation, mHue
            )
        }
        listener?.onSeekBarChange(filter)
    }

    /**
     * Maps a time in ms to a horizontal scroll offset across the frame strip's scrollable width.
     * Example: a 1000 px strip in a 400 px frame gives 600; 5000 ms of 10000 scrolls to 300. It
     * throws ArithmeticException while totalTimeVideo is 0, and the !! calls throw if the views
     * are absent.
     */
    fun scrollToX(position: Int) {
        val w = (llFrameSplit!!.width - scrollFrame!!.width)
        val pos = w * position / totalTimeVideo
        scrollFrame?.scrollTo(pos, 0)
    }

    /**
     * Loads the four saved raw values and derives the floats and labels with the same formulas as
     * setValue. It neither changes the tab nor sends a filter, so the preview is updated only by
     * the next chooseAdjust or seek bar release.
     */
    private fun setAdjust(adjust: Adjust) {
        brightness = adjust.brightness
        hue = adjust.hue
        contrast = adjust.contrast
        saturation = adjust.saturation

        mBrightness = (brightness - 128.0f) / 383.0f
        tvBrightnessValue.text = (brightness * divP - 50).toInt().toString()

        mContrast = (contrast - 128.0f) / 255.0f + 1f
        tvContrastValue.text = (contrast * divP - 50).toInt().toString()

        mSaturation = 1f + (saturation - 128.0f) / 128.0f
        tvSaturationValue.text = (saturation * divP - 50).toInt().toString()

        mHue = (hue - 128.0f) / 128.0f
        tvHueValue.text = (hue * divP - 50).toInt().toString()
    }

    /**
     * Receives each new filter from setValue and from chooseAdjust, once a listener has been set
     * by setVideoUri.
     */
    interface IFilterChange {
        fun onSeekBarChange(glFilter: GlFilter)
    }
}
