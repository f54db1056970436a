/*
 * Shows two sound lanes under the video's frame strip and lets the user pick, delete and trim a
 * sound for each lane. Project data lives in the activity-scoped EditorViewModel, and the fragment
 * redraws whenever projectVideo or the other LiveData it observes changes. When the strip reports
 * its frames loaded, containerWidth is stored, and pixels convert to milliseconds through
 * totalDurationVideos / containerWidth. Lane one holds audio of type 1 and lane two any other
 * type, and audioPick records which lane the delete and trim buttons act on.
 */
package com.bravevel.video.view.editor

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.Audio
import com.bravevel.video.utils.Utils
import com.bravevel.video.view.audio.AudioPickerActivity
import com.bravevel.video.view.custom.AudioPickerDialog
import com.bravevel.video.view.custom.BravevelHorizontalScrollView
import com.bravevel.video.view.custom.SoundTrackView
import com.bravevel.video.view.custom.TrimAudioDialog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SoundTrackFragment : BaseFragment() {
    /**
     * Lane container for type 1 sound, looked up inside the SoundTrackView in initControls; it
     * stays null until then or if the lookup fails.
     */
    private var llAudio: LinearLayout? = null
    private var llAudio2: LinearLayout? = null
    private val viewModel: EditorViewModel by activityViewModels()
    /**
     * Latest horizontal scroll offset of the strip in pixels; it becomes the left margin of a
     * newly added sound and the source of audioStartTime.
     */
    private var currentPointAddAudio: Int = 0
    /**
     * Set on the first loaded-frame callback; until then containerWidth may be unset, so scroll
     * offsets are not turned into times.
     */
    private var hasLoadFrame: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sound_track, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
    }

    /**
     * Passing true enables every direct child of llControl at full opacity, and false disables
     * them at half opacity; a missing llControl gives a loop count of 0, so nothing changes.
     */
    fun disableView(isEnable: Boolean) {
        for (i in 0 until (requireView().findViewById<LinearLayout>(R.id.llControl)?.childCount
            ?: 0)) {
            requireView().findViewById<LinearLayout>(R.id.llControl).getChildAt(i).isEnabled =
                isEnable
            requireView().findViewById<LinearLayout>(R.id.llControl).getChildAt(i).alpha =
                if (isEnable) 1f else 0.5f
        }
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
     * destroyed.
     */
    private fun initViewModel() {
        viewModel.projectVideo.observe(viewLifecycleOwner, Observer {
            it?.let { project ->
                if (project.galleries.isNullOrEmpty()) {
                    disableView(true)
                    requireView().findViewById<SoundTrackView>(R.id.soundTrack)?.removeAllView()
                } else {
                    // Summed clip length in milliseconds, read from each file's metadata on the
                    // main thread whenever the project changes.
                    viewModel.totalDurationVideos = getDuration().toLong()
                    requireView().findViewById<SoundTrackView>(R.id.soundTrack).setListGallery(
                        project.galleries,
                        object : BravevelHorizontalScrollView.IFrameScroll {
                            override fun onScroll(currentX: Int) {
                                currentPointAddAudio = currentX
                                // Example: currentX 300 px, total 60000 ms, containerWidth 1200 px
                                // gives 300 * 60000 / 1200 = 15000 ms; multiplying first in Long
                                // keeps the fraction from being lost.
                                if (hasLoadFrame) {
                                    // Scroll offset in pixels mapped onto the video timeline
                                    val time =
                                        (currentX * viewModel.totalDurationVideos / viewModel.containerWidth).toInt()
                                    viewModel.audioStartTime = time
                                    viewModel.currentPositionAudio.value = time
                                }
                            }

                            // Only the loaded case does anything: it stores the real strip width,
                            // enables the controls, sets the start time from the current offset
                            // and draws each stored sound's lane.
                            override fun onLoadedFrame(isLoaded: Boolean) {
                                if (isLoaded) {
                                    hasLoadFrame = true
                                    requireView().findViewById<SoundTrackView>(R.id.soundTrack)
                                        ?.let {
                                            viewModel.containerWidth = it.containerWidth.toLong()
                                            disableView(true)
                                        }
                                    // Uses the width just stored, so an offset scrolled before
                                    // loading still maps to a time.
                                    val time = (currentPointAddAudio * viewModel.totalDurationVideos / viewModel.containerWidth)
                                    viewModel.audioStartTime = time.toInt()
                                    project.audioList.let { list ->
                                        if (!list.isNullOrEmpty()) {
                                            // Each sound only names a lane type; drawerAudioByType
                                            // then looks up the first sound of that type, so two
                                            // sounds sharing a type draw the same one twice.
                                            for (audio in project.audioList!!) {
                                                drawerAudioByType(audio.type)
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        getDuration()
                    )
                }

            }
        })
        // Null or empty messages are ignored; otherwise the progress shown for a trim is hidden
        // and the message is shown as a long toast.
        viewModel.errorProcess.observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                activity?.let { activity ->
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
                }
            }
        })
        viewModel.currentPositionPlay.observe(viewLifecycleOwner, Observer {
            it?.let {
                requireView().findViewById<SoundTrackView>(R.id.soundTrack)?.scrollToX(it)
            }
        })
        // Carries the lane type to redraw, for example 1 after the first lane's sound is deleted.
        viewModel.audioChangeData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                drawerAudioByType(it)
            }
        })
        // Re-posting the same project reruns the projectVideo observer above, rebuilding the strip
        // and both lanes with the trimmed sound.
        viewModel.trimAudioSuccess.observe(viewLifecycleOwner, Observer {
            it?.let {
                hideProgress(activity as BaseActivity)
                viewModel.projectVideo.postValue(viewModel.projectVideo.value)
            }
        })
    }

    /**
     * The controls start disabled and are enabled by the loaded-frame callback.
     */
    private fun initControls() {
        disableView(false)
        llAudio =
            requireView().findViewById<SoundTrackView>(R.id.soundTrack)?.findViewById(R.id.llAudio)
        llAudio2 = requireView().findViewById<SoundTrackView>(R.id.soundTrack)
            ?.findViewById(R.id.llAudio2)

        llAudio?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A lane tap only selects it when a sound of that type exists: its background
                // switches to the chosen style, the other lane's is reset, and audioPick follows.
                if (viewModel.projectVideo.value!!.audioList?.firstOrNull { it.type == 1 } != null) {
                    llAudio?.setBackgroundResource(R.drawable.bg_audio_chosen)
                    llAudio2?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    viewModel.audioPick = 1
                }

            }
        })
        llAudio2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.projectVideo.value!!.audioList?.firstOrNull { it.type == 2 } != null) {
                    llAudio?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    llAudio2?.setBackgroundResource(R.drawable.bg_audio_chosen)
                    viewModel.audioPick = 2
                }
            }
        })

        // The target lane is written to audioPick before the picker opens.
        requireView().findViewById<LinearLayout>(R.id.llMedia)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.audioPick = 1
                chooseAudio()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.llMedia2)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.audioPick = 2
                chooseAudio()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.llDelete)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Playback is paused before the project is changed.
                viewModel.onPauseVideo.value = true
                val audio =
                    viewModel.projectVideo.value?.audioList?.firstOrNull { it.type == viewModel.audioPick }
                // Only the first sound of the picked type is removed, in place in the list.
                // audioChangeData is set at once so the lane redraws empty, and postValue then
                // reruns the project observer.
                if (audio != null) {
                    viewModel.projectVideo.value?.audioList?.remove(audio)
                    viewModel.audioChangeData.value = viewModel.audioPick
                    viewModel.projectVideo.postValue(viewModel.projectVideo.value)
                    // The emptied lane loses its chosen highlight; type 1 maps to the first lane
                    // and any other type to the second.
                    if (audio.type != 1) {
                        llAudio2?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    } else llAudio?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.llTrimAudio)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.onPauseVideo.value = true
                context?.let { context ->
                    val metaRetriever = MediaMetadataRetriever()
                    val audio = viewModel.projectVideo.value?.audioList?.firstOrNull { audio ->
                        audio.type == viewModel.audioPick
                    }
                    audio?.let {
                        // Length in milliseconds from the file's metadata; on failure return@let
                        // skips the dialog, and the retriever is still released after the let
                        // block.
                        val duration = try {
                            metaRetriever.setDataSource(it.audioPath)
                            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                        } catch (e: Exception) {
                            // A sound whose file is gone or unreadable can't be trimmed.
                            e.printStackTrace()
                            Toast.makeText(context, R.string.sound_unreadable, Toast.LENGTH_LONG).show()
                            return@let
                        }
                        // On confirm, progress is shown, and it is hidden by the trimAudioSuccess
                        // or errorProcess observer above.
                        TrimAudioDialog(context, duration,
                            object : TrimAudioDialog.ITrimListener {
                                override fun onTrimAudio(startTime: String, endTime: String) {
                                    showProgress(activity as BaseActivity)
                                    viewModel.trimAudio(
                                        File(audio.audioPath),
                                        context,
                                        startTime,
                                        endTime
                                    )
                                }
                            }
                        ).show()
                    }
                    metaRetriever.release()
                }
            }
        })

    }

    /**
     * isAddNewAudio makes the next drawAudioUI place the lane at the current scroll offset instead
     * of a stored start time. The two picker choices open AudioPickerActivity with 1 or 0.
     */
    private fun chooseAudio() {
        viewModel.isAddNewAudio = true
        viewModel.onPauseVideo.value = true
        context?.let { context ->
            AudioPickerDialog(context, object : AudioPickerDialog.IAudioPicker {
                override fun onMP4() {
                    AudioPickerActivity.start(
                        context as BaseActivity,
                        1
                    )
                }

                override fun onMusic() {
                    AudioPickerActivity.start(
                        context as BaseActivity,
                        0
                    )
                }
            }).show()
        }
    }

    /**
     * The lookup runs on ioScope and the view work on Main. Type 1 draws into llAudio and any
     * other type into llAudio2.
     */
    fun drawerAudioByType(type: Int) {
        ioScope.launch {
            val audio =
                viewModel.projectVideo.value?.audioList?.firstOrNull { audio -> audio.type == type }
            val layoutAudio = if (type == 1) llAudio else llAudio2
            withContext(Dispatchers.Main) {
                // With no sound the lane becomes an empty 250 px placeholder at the current scroll
                // offset; height 0 with weight 1 makes it share the parent's height.
                if (audio == null) {
                    layoutAudio?.removeAllViews()
                    val layoutParams = LinearLayout.LayoutParams(250, 0)
                    layoutParams.weight = 1.0f
                    layoutParams.leftMargin = currentPointAddAudio

                    layoutAudio?.layoutParams = layoutParams
                } else drawAudioUI(layoutAudio, audio)
            }
        }
    }

    /**
     * Example: clips of 12000 ms and 8500 ms give 20500; an unreadable clip adds nothing. One
     * retriever is reused for every clip and released once.
     */
    fun getDuration(): Int {
        var duration = 0
        val metaRetriever = MediaMetadataRetriever()
        viewModel.projectVideo.value!!.galleries.forEach {
            try {
                metaRetriever.setDataSource(it.filePath)
                duration += metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
            } catch (exception: Exception) {
                // entries without a readable duration are skipped
            }
        }
        metaRetriever.release()
        return duration
    }


    /**
     * Replaces the lane's content with a single one-line label of the file name, whose width is
     * proportional to the sound's length on the video timeline.
     */
    fun drawAudioUI(llAdd: LinearLayout?, audio: Audio) {
        llAdd?.removeAllViews()
        context?.let { ctx ->
            val textView = TextView(ctx)
            textView.setBackgroundResource(R.drawable.bg_audio)
            textView.setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
            val uri = Uri.parse(audio.audioPath)
            val fileName = Utils.getFileName(uri)
            textView.text = fileName ?: ""
            textView.textSize = 10f
            textView.maxLines = 1
            textView.gravity = Gravity.CENTER_VERTICAL

            val metaRetriever = MediaMetadataRetriever()
            val duration = try {
                metaRetriever.setDataSource(audio.audioPath)
                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
            } catch (e: Exception) {
                // A stored sound whose file is gone or unreadable still gets its lane, with no
                // length.
                e.printStackTrace()
                0L
            } finally {
                metaRetriever.release()
            }
            // Example: a 15000 ms sound with containerWidth 1200 px and a 60000 ms total gives
            // 15000 * 1200 / 60000 = 300 px; an unreadable sound gets width 0.
            val audioWidth = (duration * viewModel.containerWidth / viewModel.totalDurationVideos).toInt()

            textView.layoutParams = LinearLayout.LayoutParams(audioWidth, ViewGroup.LayoutParams.MATCH_PARENT)

            val layoutParamsLLAdd = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0)
            layoutParamsLLAdd.weight = 1.0F
            // A stored sound is placed at its startAudioTime scaled the same way, so 30000 ms
            // gives 600 px; a newly added sound starts at the current scroll offset.
            layoutParamsLLAdd.leftMargin = if (!viewModel.isAddNewAudio) (audio.startAudioTime * viewModel.containerWidth / viewModel.totalDurationVideos).toInt()
            else currentPointAddAudio

            llAdd?.layoutParams = layoutParamsLLAdd
            llAdd?.addView(textView)
            // Cleared so later redraws use the stored start time.
            viewModel.isAddNewAudio = false
            // The lane just drawn becomes the selected one.
            setBackgroundAudio(audio);
        }
    }

    /**
     * Type 1 selects the first lane and any other type selects the second, swapping the chosen and
     * unchosen backgrounds and setting audioPick to match.
     */
    private fun setBackgroundAudio(audio: Audio) {
        if (audio.type == 1) {
            llAudio?.setBackgroundResource(R.drawable.bg_audio_chosen)
            llAudio2?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
            viewModel.audioPick = 1
        } else {
            llAudio2?.setBackgroundResource(R.drawable.bg_audio_chosen)
            llAudio?.setBackgroundResource(R.drawable.bg_image_add_nontouch)
            viewModel.audioPick = 2
        }
    }


}
