/*
 * Lets the user preview and apply brightness, contrast, saturation and hue changes to the clip
 * held in the shared DetailVideoViewModel. The first videoEdit value loads the saved Adjust into
 * fields and labels, then builds an ExoPlayer whose frames are drawn through an EPlayerView, so a
 * GL filter built from the four mapped values changes the preview. Each seek bar release stores
 * its raw progress, remaps it and swaps in a new filter carrying all four values. Saving hands the
 * mapped values to the view model's adjustVideo; processAdjust then reports loading, error or
 * success, and on success the raw values are written back to the gallery item and the screen is
 * popped. Once the timeline is known, the preview box is sized to the project's canvas ratio and
 * text decorations are redrawn over it; the player is released on pause and rebuilt on resume.
 */
package com.bravevel.video.view.detail_video.adjust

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
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.daasuu.epf.EPlayerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.TimeBar
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Adjust
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.Status
import com.bravevel.video.view.detail_video.DetailVideoViewModel

import kotlinx.android.synthetic.main.fragment_adjust_video2.*

import java.io.File
import java.util.ArrayList
import kotlin.math.min

class AdjustVideoFragment : BaseFragment() {
    private val viewModel: DetailVideoViewModel by activityViewModels()
    private var player: SimpleExoPlayer? = null
    private var ePlayerView: EPlayerView? = null
    /**
     * Set by the first videoEdit value so that later emissions do not reload the saved adjustment
     * or rebuild the player; onResume also rebuilds only once this is set.
     */
    private var hasInit = false
    /**
     * Each colour control has two fields: the plain one is the raw seek bar progress, stored back
     * into Adjust, and the m-prefixed one is the value it maps to, used by the GL filter and by
     * adjustVideo. A raw 128 maps to the neutral value (0 for brightness and hue, 1 for contrast
     * and saturation).
     */
    var brightness = 128
    var mBrightness = 0f
    var mContrast = 1.0f
    var contrast = 128
    var mSaturation = 1.0f
    var saturation = 128
    var hue = 128
    var mHue = 0f
    var position = 0f
    // Scales seek bar progress to the -50..50 range shown in the labels
    val divP = 100F / 256.0f
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_adjust_video2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControl()
    }

    private fun initViewModel() {
        viewModel.videoEdit.observe(viewLifecycleOwner, object : Observer<Gallery> {
            override fun onChanged(t: Gallery?) {
                t?.let {
                    // videoEdit is activity-scoped, so it can emit again while this screen is
                    // open; without the flag, every emission would reset the fields and rebuild
                    // the player.
                    if (!hasInit) {
                        hasInit = true
                        setAdjust(it.adjust)

                        initializePlayer(it)
                    }
                }
            }
        })
        viewModel.processAdjust.observe(viewLifecycleOwner, Observer {
            // The observer can fire after the fragment is detached; returning here avoids
            // requireContext throwing.
            val context = context ?: return@Observer
            when (it.status) {
                Status.SUCCESS -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(
                        requireContext(),
                        context.resources.getString(R.string.adjust_success),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Only the raw progress values are stored, so a later setAdjust can rebuild
                    // both the labels and the mapped values from them.
                    val setting = Adjust()
                    setting.brightness = brightness
                    setting.contrast = contrast
                    setting.saturation = saturation
                    setting.hue = hue
                    viewModel.videoEdit.value!!.adjust = setting

                    // The property is replaced with an empty LiveData, so anything that reads it
                    // later starts without this finished SUCCESS. The observer attached above
                    // stays on the old instance.
                    viewModel.processAdjust = MutableLiveData()
                    activity?.supportFragmentManager?.popBackStack()
                }
                Status.LOADING -> {
                    showProgress(activity as BaseActivity)
                }
                Status.ERROR -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun initControl() {
        view?.findViewById<ImageView>(R.id.icClose)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        view?.findViewById<SeekBar>(R.id.seekBarBrightness)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The value is applied only when the finger lifts, so the filter is rebuilt once
                // per drag rather than on every progress step.
                setValue(1, seekBar?.progress ?: 0)
            }
        })

        view?.findViewById<SeekBar>(R.id.seekBarContrast)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                setValue(2, seekBar?.progress ?: 0)
            }
        })

        view?.findViewById<SeekBar>(R.id.seekBarSaturation)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                setValue(3, seekBar?.progress ?: 0)
            }
        })

        view?.findViewById<SeekBar>(R.id.seekBarHue)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                setValue(4, seekBar?.progress ?: 0)
            }
        })

        view?.findViewById<ImageView>(R.id.icSaveAdjust)?.setOnClickListener {
            // These are exactly the neutral mapped values, reached only when all four raw values
            // are 128; then nothing would change, so the screen closes without processing the
            // video.
            if (mBrightness == 0f && mContrast == 1f && mSaturation == 1f && mHue == 0f)
                activity?.supportFragmentManager?.popBackStack()
            else {
                val context = context ?: return@setOnClickListener
                viewModel.adjustVideo(context, mBrightness, mContrast, mSaturation, mHue)
            }
        }

    }

    private fun setValue(type: Int, progress: Int) {
        // Label value, truncated toward zero. For example, progress 192 gives 192 × 0.390625 − 50
        // = 25.
        val p = (progress * divP - 50).toInt()
        when (type) {
            // Worked with progress 192: brightness gives 64/383 ≈ 0.167, contrast 1 + 64/255 ≈
            // 1.251, saturation 1 + 64/128 = 1.5, and hue 64/128 = 0.5. Any type other than 1 to 3
            // falls through to hue.
            1 -> {
                brightness = progress
                mBrightness = (progress.toFloat() - 128) / 383
                tvBrightess.text = p.toString()
            }
            2 -> {
                contrast = progress
                mContrast = 1 + (progress.toFloat() - 128) / 255
                tvContrast.text = p.toString()
            }
            3 -> {
                saturation = progress
                mSaturation = 1 + (progress.toFloat() - 128) / 128
                tvSaturation.text = p.toString()

            }
            else -> {
                hue = progress
                mHue = (progress.toFloat() - 128) / 128
                tvHue.text = p.toString()

            }

        }
        // Every call in this class passes 1 to 4, so the multi filter is built. It carries all
        // four current mapped values, not only the one just changed, because setGlFilter replaces
        // the whole filter on the view.
        val filterType =
            if (type == 0) FilterType.DEFAULT else FilterType.ALL
        val filter = if (filterType == FilterType.DEFAULT)
            FilterType.createGlFilter(filterType, context)
        else
            FilterType.createGlFilterMulti(
                filterType,
                context,
                mBrightness,
                mContrast,
                mSaturation,
                mHue
            )
        ePlayerView?.setGlFilter(filter)
    }

    private fun initializePlayer(gallery: Gallery) {
        try {
            // The progress dialog stays up until playerListener sees a known duration or a
            // playback error.
            showProgress(activity as BaseActivity)
            // A player view from an earlier build gives way to the new one.
            view?.findViewById<FrameLayout>(R.id.frPlayerAdjust)?.removeView(ePlayerView)
            ePlayerView = EPlayerView(context)
            // The old player is released before a new one is built, so a rebuild from onResume
            // never leaves two players holding decoders.
            if (player != null) {
                player!!.release()
            }
            this.player = null
            view?.findViewById<PlayerControlView>(R.id.csPlayerControlView)
                ?.findViewById<ImageButton>(R.id.exo_fullscreen_icon)?.visibility = View.GONE

            val context = context ?: return
            val trackSelector = DefaultTrackSelector(context)
            // Limiting track selection to SD size keeps decoding light for the preview; the
            // adjusted output comes from adjustVideo, not from this player.
            trackSelector.setParameters(
                trackSelector.buildUponParameters().setMaxVideoSizeSd()
            )

            this.player =
                SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
            // Playback does not start on its own; the user starts it through the control view.
            this.player?.setPlayWhenReady(false)
            this.player?.let {
                it.addListener(playerListener)
                // The two false arguments tell ExoPlayer not to reset the position or state when
                // preparing.
                it.prepare(
                    OptiUtils.buildMediaSource(
                        Uri.fromFile(File(gallery.filePath)),
                        context
                    ), false, false
                )
            }
            ePlayerView?.setSimpleExoPlayer(player)
            view?.findViewById<PlayerControlView>(R.id.csPlayerControlView)?.setPlayer(player)

            player?.seekTo(0)

            // The view model's widthVideo and heightVideo set the GL view's size inside the frame.
            ePlayerView?.layoutParams = RelativeLayout.LayoutParams(
                viewModel.widthVideo,
                viewModel.heightVideo
            )
            view?.findViewById<FrameLayout>(R.id.frPlayerAdjust)
                ?.addView(ePlayerView)

            view?.findViewById<PlayerControlView>(R.id.csPlayerControlView)
                ?.setProgressUpdateListener { position, bufferedPosition ->

                }
            view?.findViewById<PlayerControlView>(R.id.csPlayerControlView)
                ?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.addListener(object :
                    TimeBar.OnScrubListener {
                    override fun onScrubStart(timeBar: TimeBar, position: Long) {

                    }

                    override fun onScrubMove(timeBar: TimeBar, position: Long) {

                    }

                    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {

                    }
                })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            // An unprepared or still-loading source can report C.TIME_UNSET; in that case nothing
            // happens here, and the wait continues until a later timeline change reports a
            // duration or an error arrives.
            var durationUnknown = false
            player?.let {
                if (it.duration == C.TIME_UNSET) {
                    durationUnknown = true
                }
            }

            if (!durationUnknown) {
                // After 500 ms, the preview box is sized to the canvas and the progress dialog is
                // closed.
                Handler().postDelayed({
                    // The screen may be gone by now.
                    if (view == null) return@postDelayed
                    checkCanvas(viewModel.videoEdit.value!!.setting)
                    hideProgress(activity as BaseActivity)
                }, 500)
            }

        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // A clip that can't be read never loads: the wait ends with its error.
            val context = context ?: return
            hideProgress(activity as BaseActivity)
            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)

        }
    }

    private fun releasePlayer() {
        player?.let {
            // A player that is already null is skipped, so the calls from both onPause and onStop
            // are harmless; the null is what makes onResume build a fresh player.
            it.playWhenReady = false
            it.stop()
            it.release()
        }
        player = null
    }

    private fun drawText(listChild: ArrayList<DecorationText>) {
        // Each decoration becomes a TextView placed by margins. The stored left and top are
        // fractions of the container size; for example, a left of 0.25 in an 800 px wide container
        // gives a 200 px margin.
        for (item in listChild) {
            val context = context ?: return
            val tv = TextView(context)
            tv.id = item.id!!
            tv.textSize = item.textSize
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            tv.setTextColor(Color.parseColor(item.colorCode))
            val width: Int?
            val height: Int?
            width = rlContainer?.width ?: 0
            height = rlContainer?.height ?: 0
            val parameters = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            parameters.leftMargin = (item.position?.left!! * width).toInt()
            parameters.topMargin = (item.position?.top!! * height).toInt()
            tv.layoutParams = parameters
            tv.text = item.text
            tv.setTypeface(tv.typeface, item.typeFace)
            rlContainer.addView(tv)

        }
    }

    private fun removeTextView() {
        if (rlContainer == null) return
        val count = rlContainer.childCount
        // The children are collected first and removed afterward, because removing by index while
        // counting up would shift later children down and skip some of them. Every TextView child
        // is removed, whether or not drawText added it.
        val removeList = ArrayList<TextView>()
        for (i in 0 until count) {
            val view: View = rlContainer.getChildAt(i)
            if (view is TextView) {
                removeList.add(view)
            }
        }
        for (item in removeList) {
            rlContainer?.removeView(item)
        }
    }

    /**
     * Fits the largest rectangle of the canvas ratio inside frPlayerContainer. Each branch starts
     * from full width and, if the height that would give is too tall, switches to full height. The
     * values use integer division, and an unmeasured container gives 0 × 0.
     */
    fun checkCanvas(setting: SettingProject) {
        var width = frPlayerContainer?.width ?: 0
        var height = frPlayerContainer?.height ?: 0

        val params = when (setting.canvas) {
            CanvasVideo.C11 -> {
                val value = min(width, height)
                FrameLayout.LayoutParams(
                    value,
                    value
                )
            }
            CanvasVideo.C43 -> {
                // For 4:3 in 1080 × 700, h1 = 810 is more than 700, so the box becomes 933 × 700.
                // In 1080 × 1200, it stays 1080 × 810.
                var h1 = 3 * width / 4
                var w1 = width
                if (h1 > height) {
                    w1 = 4 * height / 3
                    h1 = height
                }
                FrameLayout.LayoutParams(
                    w1,
                    h1
                )
            }
            CanvasVideo.C45 -> {
                // 4:5 is taller than wide. In 1080 × 1200, h1 = 1350 is too tall, so the box
                // becomes 960 × 1200.
                var h1 = 5 * width / 4
                var w1 = width
                if (h1 > height) {
                    w1 = 4 * height / 5
                    h1 = height
                }
                FrameLayout.LayoutParams(
                    w1,
                    h1
                )
            }
            else -> {
                // The 16:9 case also covers any canvas not matched above. For example, 1080 × 1920
                // gives 1080 × 607.
                var h1 = 9 * width / 16
                var w1 = width
                if (h1 > height) {
                    w1 = 16 * height / 9
                    h1 = height
                }
                FrameLayout.LayoutParams(
                    w1,
                    h1
                )
            }
        }

        params.gravity = Gravity.CENTER

        rlContainer?.layoutParams = params
        // drawText reads rlContainer's width and height, which take the new layout params only
        // after a layout pass; the texts are redrawn 500 ms later, and old ones are removed first
        // so that they are not stacked.
        Handler().postDelayed({
            if (view == null) return@postDelayed
            removeTextView()
            viewModel.videoEdit.value!!.listText?.let {
                drawText(it)
            }

        }, 500)

    }

    override fun onResume() {
        super.onResume()
        // The player is let go when the screen pauses, so it is built again, with the chosen
        // values, when it comes back.
        if (hasInit && player == null) viewModel.videoEdit.value?.let {
            initializePlayer(it)
            // Type 1 with the stored brightness leaves brightness as it is, but the filter it
            // builds carries all four stored values, so this one call restores every adjustment on
            // the new view.
            setValue(1, brightness)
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

    /**
     * Loads a saved adjustment into the raw fields, the mapped fields and the labels, using the
     * same formulas as setValue. It does not move the seek bars or set a filter.
     */
    private fun setAdjust(adjust: Adjust) {
        brightness = adjust.brightness
        hue = adjust.hue
        contrast = adjust.contrast
        saturation = adjust.saturation

        mBrightness = (brightness.toFloat() - 128) / 383
        var p = brightness * divP - 50
        tvBrightess.text = p.toInt().toString()

        mContrast = 1 + (contrast.toFloat() - 128) / 255
        p = contrast * divP - 50
        tvContrast.text = p.toInt().toString()

        mSaturation = 1 + (saturation.toFloat() - 128) / 128
        p = saturation * divP - 50
        tvSaturation.text = p.toInt().toString()

        mHue = (hue.toFloat() - 128) / 128
        p = hue * divP - 50
        tvHue.text = p.toInt().toString()

    }
}
