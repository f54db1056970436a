/*
 * Holds the editing state for one video and runs each edit as an FFmpeg command through
 * OptiVideoEditor. Every edit reads the current file from videoEdit's filePath, writes to a new
 * MP4 from OptiUtils, and on success points filePath at that output, so later edits build on
 * earlier ones. Results reach the screen through LiveData flags, with failures posted to
 * errorProcess, except adjustVideo, which reports through processAdjust. Overlay insertion and
 * splitting run as chains, where each success callback starts the next step until no pending item
 * is left.
 */
package com.bravevel.video.view.detail_video

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.arthenica.mobileffmpeg.FFmpeg
import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.ffmpeg.OptiFFMpegCallback
import com.bravevel.video.ffmpeg.OptiOutputType
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.ffmpeg.OptiVideoEditor
import com.bravevel.video.model.Adjust
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.OverlayImage
import com.bravevel.video.model.Resource
import com.bravevel.video.utils.Utils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class DetailVideoViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Its filePath is the working copy that every edit reads from and replaces on success; it must
     * be set before any edit runs, because each edit dereferences it with !!.
     */
    var videoEdit = MutableLiveData<Gallery>()
    var onDone = MutableLiveData<Boolean>()
    var onCancel = MutableLiveData<Boolean>()
    var textSize = MutableLiveData<Float>()
    var colorText = MutableLiveData<String>()
    var typeFace = MutableLiveData<Int>()
    var opacity = MutableLiveData<Int>()
    var listTextAdd = MutableLiveData<ArrayList<DecorationText>>()
    var errorProcess = MutableLiveData<String>()
    var successProcessAddText = MutableLiveData<Boolean>()
    var listImagePathAddToBlank = MutableLiveData<ArrayList<OverlayImage>>()
    var imagePathAddToBlank = MutableLiveData<String>()
    var imagePathAddToVideo = MutableLiveData<String>()
    var processSize = MutableLiveData<Float>()
    var startTime = MutableLiveData<String>()
    var endTime = MutableLiveData<String>()
    var successProcessTrimVideo = MutableLiveData<Boolean>()
    var splitSuccessfully = MutableLiveData<Boolean>()
    var processEditBlank = MutableLiveData<Boolean>()
    /**
     * Moves through loading, then success carrying the new path or error carrying the message, for
     * adjustVideo only.
     */
    var processAdjust = MutableLiveData<Resource<String>>()
    var volume = MutableLiveData<Float>()
    var processChangeVolume = MutableLiveData<Boolean>()
    var isMute = MutableLiveData<Boolean>()
    var processTransformVideoSuccess = MutableLiveData<Boolean>()
    var adjust = Adjust()
    var widthVideo = 0
    var heightVideo = 0

    /**
     * Only these fields get starting values; volume, startTime and endTime stay empty, so
     * changeVolume and trimVideo need them set first or their !! reads throw.
     */
    init {
        colorText.value = "#ffffff"
        typeFace.value = 0
        listTextAdd.value = arrayListOf()
        listImagePathAddToBlank.value = arrayListOf()
        opacity.value = 100
        isMute.value = false
    }

    /**
     * A null or empty overlay list finishes at once without touching the file; otherwise the
     * overlay chain runs on ioScope.
     */
    fun saveEditDetailVideo(context: Context) {
        if (listImagePathAddToBlank.value.isNullOrEmpty()) {
            onDone.value = true
        } else {
            ioScope.launch {
                addImageIntoVideo(context)
            }
        }
    }

    /**
     * Picks the first overlay not yet marked hasAdded, so each success call moves one item further
     * down the list; onDone is raised only once every overlay is marked.
     */
    private fun addImageIntoVideo(context: Context) {
        val overlayImage = listImagePathAddToBlank.value?.firstOrNull {
            !it.hasAdded
        }
        if (overlayImage != null) {
            handleOverlayImage(
                context,
                overlayImage
            )
        } else {
            onDone.value = true
        }
    }

    /**
     * Stops any FFmpeg run still in progress, then burns one overlay into the current file. On
     * success the overlay is marked, filePath moves to the new output so the next overlay goes
     * over this result, and the chain continues. On failure the chain stops with hasAdded still
     * false, so a later save starts again from that overlay.
     */
    fun handleOverlayImage(context: Context, overlayImage: OverlayImage) {
        FFmpeg.cancel()
        // The !! makes a failed output-file creation throw here rather than skip the step.
        val outputFile = OptiUtils.createVideoMP4File(context)!!

        val cmd = OptiVideoEditor.with(context)
            .addImageToVideo(
                File(videoEdit.value!!.filePath),
                overlayImage,
                outputFile
            )

        OptiVideoEditor.with(context)
            .main(cmd, outputFile, object : OptiFFMpegCallback {
                override fun onProgress(progress: String) {
                    Log.d("AddImage", "onProgress")
                }

                override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                    overlayImage.hasAdded = true
                    videoEdit.value?.filePath = outputFile.path
                    addImageIntoVideo(context)
                    Log.d("AddImage", "onSuccess")
                }

                override fun onFailure(error: Exception) {
                    errorProcess.postValue(error.message)
                    Log.d("AddImage", "onFailure:${error.message}")
                }

                override fun onNotAvailable(error: Exception) {
                    Log.d("AddImage", "onNotAvailable:${error.message}")
                }

                override fun onFinish() {
                    Log.d("AddImage", "onFinish:${outputFile.path}")
                }
            })
    }


    /**
     * Cuts the current file between the startTime and endTime strings, passed to the command
     * builder unchanged. If no output file can be created, nothing runs and no LiveData is posted.
     */
    fun trimVideo(context: Context) {
        ioScope.launch {
            val outputFile = OptiUtils.createVideoMP4File(context)
            if (outputFile != null) {
                val cmd =
                    OptiVideoEditor.with(context)
                        .trimVideo(
                            startTime.value!!,
                            endTime.value!!,
                            outputFile,
                            videoEdit.value!!.filePath
                        )
                OptiVideoEditor.with(context)
                    .main(cmd, outputFile, object : OptiFFMpegCallback {
                        override fun onProgress(progress: String) {
                            Log.d("TRIMVIDEO", "onProgress")
                        }

                        override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                            // The Gallery object is changed in place and then posted again so
                            // observers see the new path.
                            videoEdit.value?.filePath = convertedFile.path
                            videoEdit.postValue(videoEdit.value)
                            successProcessTrimVideo.postValue(true)
                            Log.d("TRIM VIDEO", "onSuccess")
                        }

                        override fun onFailure(error: Exception) {
                            errorProcess.postValue(error.message)
                            Log.d("TRIM VIDEO", "onFailure")
                        }

                        override fun onNotAvailable(error: Exception) {}

                        override fun onFinish() {
                            Log.d("TRIM VIDEO", "onFinish")
                        }
                    })
            }
        }
    }

    /**
     * The hue argument is multiplied by 45 before the command is built; for example, a hue of 2 is
     * passed as 90, while brightness, contrast and saturation go through unchanged.
     */
    fun adjustVideo(context: Context, brightness: Float, contrast: Float, saturation: Float, hue:Float) {
        ioScope.launch {
            val outputFile = OptiUtils.createVideoMP4File(context)
            if (outputFile != null) {
                val cmd =
                    OptiVideoEditor.with(context)
                        .adjustVideo(
                            videoEdit.value!!.filePath,
                            outputFile,
                            brightness,contrast,saturation,
                            hue * 45
                        )

                // Loading is posted only after the command is built, just before it is run.
                processAdjust.postValue(Resource.loading())

                OptiVideoEditor.with(context)
                    .main(cmd, outputFile, object : OptiFFMpegCallback {
                        override fun onProgress(progress: String) {
                            Log.d("adjustVideo", "onProgress")
                        }

                        override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                            videoEdit.value?.filePath = convertedFile.path
                            videoEdit.postValue(videoEdit.value)
                            processAdjust.postValue(Resource.success(convertedFile.path))
                            Log.d("adjustVideo", "onSuccess")
                        }

                        override fun onFailure(error: Exception) {
                            processAdjust.postValue(Resource.error(error.message))
                            Log.d("adjustVideo", "onFailure: ${error.message}")
                        }

                        override fun onNotAvailable(error: Exception) {}

                        override fun onFinish() {
                            Log.d("adjustVideo", "onFinish")
                        }
                    })
            }
        }
    }

    /**
     * Takes the last entry not yet split, so segments are cut from the end of the list toward the
     * front. Each success marks one entry and calls back here, and splitSuccessfully is set only
     * when every entry has hasSplit. An empty list succeeds at once.
     */
    fun splitVideos(context: Context, listGallery: List<Gallery>) {
        val gallery = listGallery.lastOrNull { it.hasSplit.not() }
        if (gallery != null) {
            splitVideo(context, gallery, listGallery)
        } else {
            splitSuccessfully.value = true
        }
    }

    /**
     * Every segment is cut from videoEdit's file, not from the gallery entry's own file. On
     * success the entry gets the output path and is marked split before the next entry is handled;
     * a failure stops the chain with that entry still unsplit.
     */
    private fun splitVideo(context: Context, gallery: Gallery, listGallery: List<Gallery>) {
        FFmpeg.cancel()
        ioScope.launch {
            val outputFile = OptiUtils.createVideoMP4File(context)
            if (outputFile != null) {
                val cmd =
                    OptiVideoEditor.with(context)
                        .splitVideo(
                            videoEdit.value!!.filePath,
                            Utils.secToTime(gallery.startTimeSplit),
                            // -t takes the segment's length
                            Utils.secToTime(gallery.endTimeSplit - gallery.startTimeSplit),
                            outputFile
                        )

                OptiVideoEditor.with(context)
                    .main(cmd, outputFile, object : OptiFFMpegCallback {
                        override fun onProgress(progress: String) {
                            Log.d("SPLIT_VIDEO", "onProgress")
                        }

                        override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                            gallery.hasSplit = true
                            gallery.filePath = outputFile.path
                            splitVideos(context, listGallery)
                            Log.d("SPLIT_VIDEO", "onSuccess")
                        }

                        override fun onFailure(error: Exception) {
                            errorProcess.postValue(error.message)
                            Log.d("SPLIT_VIDEO", "onFailure")
                        }

                        override fun onNotAvailable(error: Exception) {}

                        override fun onFinish() {
                            Log.d("SPLIT_VIDEO", "onFinish")
                        }
                    })
            }
        }
    }

    /**
     * An unchanged duration reports success at once without re-encoding. A shorter or a longer
     * duration both rebuild the still video at the new length.
     */
    fun editDurationBlank(context: Context, duration: Int, startDuration: Int) {
        if (duration == startDuration) {
            processEditBlank.value = true
        } else {
            if (duration < startDuration) {
                convertSingleImageToVideo(context, duration)

            } else if (duration > startDuration) {
                convertSingleImageToVideo(context, duration)
            }
        }
    }

    /**
     * Rebuilds a blank clip as a still video. It grabs the sync frame nearest one second in, saves
     * it as an image, and encodes that image for duration. If no frame comes back or the saved
     * image has no path, nothing runs and no LiveData is posted.
     */
    private fun convertSingleImageToVideo(context: Context, duration: Int) {
        ioScope.launch {
            val outputFile = OptiUtils.createVideoMP4File(context)
            val metaRetriever = MediaMetadataRetriever()
            // The catch covers setup only: reading the source, grabbing the frame and saving the
            // image. Errors raised later inside the FFmpeg run arrive through onFailure instead.
            try {
                if (outputFile != null) {
                    metaRetriever.setDataSource(videoEdit.value!!.filePath)
                    metaRetriever.getFrameAtTime(
                        TimeUnit.MILLISECONDS.toMicros(1000),
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    )?.let {
                        OptiUtils.saveImageToExternalStorage(it).path?.let { path ->
                            val cmd = OptiVideoEditor.with(context)
                                .imageToVideo(path, duration, outputFile)
                            OptiVideoEditor.with(context)
                                .main(cmd, outputFile, object : OptiFFMpegCallback {
                                    override fun onProgress(progress: String) {
                                        Log.d("EDIT DURATION", "onProgress")
                                    }

                                    override fun onSuccess(
                                        convertedFile: File,
                                        type: OptiOutputType
                                    ) {
                                        // apply returns the same Gallery, so this changes its path
                                        // in place and sets it again to notify observers.
                                        videoEdit.value = videoEdit.value.apply {
                                            this!!.filePath = convertedFile.path
                                        }
                                        processEditBlank.value = true
                                        Log.d("EDIT DURATION", "onSuccess")
                                    }

                                    override fun onFailure(error: Exception) {
                                        errorProcess.postValue(error.message)
                                        Log.d("EDIT DURATION", "onFailure")
                                    }

                                    override fun onNotAvailable(error: Exception) {}

                                    override fun onFinish() {
                                        Log.d("EDIT DURATION", "onFinish")
                                    }
                                })
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                errorProcess.postValue(e.message ?: e.toString())
            } finally {
                // Runs right after the command is handed off, not after it finishes.
                metaRetriever.release()
            }
        }
    }

    /**
     * Builds a gain from the slider, where muted means 0, else volume divided by 100. For example,
     * 50 gives 0.5, and 100 gives exactly 1, which re-encodes nothing. A file with no audio track
     * is not re-encoded either; only the slider value is stored on the Gallery.
     */
    fun changeVolume(context: Context) {
        ioScope.launch {
            // Muting gives 0 rather than 1, so a muted video always goes past the early exit.
            val value = if (isMute.value!!) 0f else volume.value!! / 100
            if (value == 1f) {
                processChangeVolume.postValue(true)
            } else {
                if (!Utils.isVideoHaveAudioTrack(videoEdit.value!!.filePath)) {
                    videoEdit.value!!.volumeVideo = volume.value!!
                    processChangeVolume.postValue(true)
                } else {
                    val outputFile = OptiUtils.createVideoMP4File(context)
                    if (outputFile != null) {
                        val cmd = OptiVideoEditor.with(context)
                            .changeVolume(value, File(videoEdit.value!!.filePath), outputFile)

                        OptiVideoEditor.with(context)
                            .main(cmd, outputFile, object : OptiFFMpegCallback {
                                override fun onProgress(progress: String) {
                                    Log.d("CHANGE_VOLUME", "onProgress")
                                }

                                override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                                    // volumeVideo keeps the slider's 0 to 100 scale, for example
                                    // 50 rather than 0.5, and is 0 when muted.
                                    videoEdit.value = videoEdit.value.apply {
                                        this!!.filePath = convertedFile.path
                                        this.volumeVideo =
                                            if (isMute.value!!) 0f else volume.value!!
                                    }
                                    processChangeVolume.value = true
                                    Log.d("CHANGE_VOLUME", "onSuccess")
                                }

                                override fun onFailure(error: Exception) {
                                    errorProcess.postValue(error.message)
                                    Log.d("CHANGE_VOLUME", "onFailure")
                                }

                                override fun onNotAvailable(error: Exception) {}

                                override fun onFinish() {
                                    Log.d("CHANGE_VOLUME", "onFinish")
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Runs the flip command on the current file. On success the same Gallery is set again with the
     * new path, and processTransformVideoSuccess signals the shared transform result also used by
     * zoom and crop.
     */
    fun flipVideo(context: Context) {
        ioScope.launch {
            val outputFile = OptiUtils.createVideoMP4File(context)
            if (outputFile != null) {
                val cmd =
                    OptiVideoEditor.with(context).flipVideo(File(videoEdit.value!!.filePath), outputFile)

                OptiVideoEditor.with(context)
                    .main(cmd, outputFile, object : OptiFFMpegCallback {
                        override fun onProgress(progress: String) {
                            Log.d("FLIP_VIDEO", "onProgress")
                        }

                        override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                            videoEdit.value!!.filePath = convertedFile.path
                            videoEdit.value = videoEdit.value
                            processTransformVideoSuccess.value = true
                            Log.d("FLIP_VIDEO", "onSuccess")
                        }

                        override fun onFailure(error: Exception) {
                            errorProcess.postValue(error.message)
                            Log.d("FLIP_VIDEO", "onFailure")
                        }

                        override fun onNotAvailable(error: Exception) {}

                        override fun onFinish() {
                            Log.d("FLIP_VIDEO", "onFinish")
                        }
                    })
            }
        }
    }

    /**
     * A scale below 1 goes to zoomIn with the raw factor. At 1 or above, the excess over 1 becomes
     * pixel offsets. For example, 1920×1080 at 1.5 gives scaleX 960 and scaleY 540, and a scale of
     * exactly 1 gives 0 and 0.
     */
    fun zoomVideo(context: Context, mScale:Float, videoWidth:Int, videoHeight:Int) {
        ioScope.launch {
        val outputFile = OptiUtils.createVideoMP4File(context)
        if (outputFile != null) {
            val retriever = MediaMetadataRetriever()

            retriever.setDataSource(context, Uri.parse(videoEdit.value!!.filePath))
            retriever.release()
            val cmd: Array<String>
            if (mScale < 1) {
                cmd = OptiVideoEditor.with(context).zoomIn(File(videoEdit.value!!.filePath),
                    outputFile,
                    videoWidth,
                    videoHeight,
                    mScale
                )
            } else {
                // toInt truncates, so fractional pixels are dropped, for example 1001 × 0.5 =
                // 500.5 becomes 500.
                val scaleX = (videoWidth.toFloat() * (mScale - 1)).toInt()
                val scaleY = (videoHeight.toFloat() * (mScale - 1)).toInt()
                cmd = OptiVideoEditor.with(context).zoomVideo(
                    File(videoEdit.value!!.filePath),
                    outputFile,
                    scaleX,
                    scaleY
                )
            }

            OptiVideoEditor.with(context)
                .main(cmd, outputFile, object : OptiFFMpegCallback {
                    override fun onProgress(progress: String) {
                        Log.d("ZOOM_VIDEO", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        videoEdit.value!!.filePath = convertedFile.path
                        videoEdit.value = videoEdit.value
                        processTransformVideoSuccess.value = true
                        Log.d("ZOOM_VIDEO", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        errorProcess.postValue(error.message)
                        Log.d("ZOOM_VIDEO", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {}

                    override fun onFinish() {
                        Log.d("ZOOM_VIDEO", "onFinish")
                    }
                })
        }
        }
    }

    /**
     * Width, height, x and y are handed to the crop command as given, with no check against the
     * video's own size. On success the path swap and signal match flip and zoom.
     */
    fun cropVideo(context: Context, width:Int, height:Int, x:Int, y:Int) {
        ioScope.launch {
        val outputFile = OptiUtils.createVideoMP4File(context)
        if (outputFile != null) {
            val cmd =
                OptiVideoEditor.with(context).cropVideo(File(videoEdit.value!!.filePath), width, height, x, y, outputFile)

            OptiVideoEditor.with(context)
                .main(cmd, outputFile, object : OptiFFMpegCallback {
                    override fun onProgress(progress: String) {
                        Log.d("CROP_VIDEO", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        videoEdit.value!!.filePath = convertedFile.path
                        videoEdit.value = videoEdit.value
                        processTransformVideoSuccess.value = true
                        Log.d("CROP_VIDEO", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        errorProcess.postValue(error.message)
                        Log.d("CROP_VIDEO", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {}

                    override fun onFinish() {
                        Log.d("CROP_VIDEO", "onFinish")
                    }
                })
        }
        }
    }
}
