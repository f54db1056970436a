/*
 * Holds the state of one video project being edited and runs the export pipeline over it. The
 * ProjectVideo in projectVideo is the shared state: deletions and inserts rebuild its gallery list
 * and repost it, and every export step reads its galleries, marks, audio list and format. Export
 * is a chain of FFmpeg runs joined through callbacks. Silent tracks are added one clip at a time,
 * then the clips are merged, audio is removed when marks exist, and picked audio is mixed in. The
 * last output goes to outPutFileMerge or, when isUpload is set, to the server together with the
 * memo built from the marks.
 */
package com.bravevel.video.view.editor

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.arthenica.mobileffmpeg.FFmpeg
import com.daasuu.imagetovideo.EncodeListener
import com.daasuu.imagetovideo.ImageToVideoConverter
import com.bravevel.video.R
import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.ffmpeg.OptiFFMpegCallback
import com.bravevel.video.ffmpeg.OptiOutputType
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.ffmpeg.OptiVideoEditor
import com.bravevel.video.model.Audio
import com.bravevel.video.model.Dir
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.Mark
import com.bravevel.video.model.OutputVideo
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.Resource
import com.bravevel.video.services.Result
import com.bravevel.video.utils.Utils
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class EditorViewModel(application: Application) : BaseViewModel(application){

    /**
     * Serves only the upload and directory-list requests in this class; all editing goes through
     * FFmpeg and the local database.
     */
    private val repository: EditorRepository = EditorRepository(application)

    /**
     * Every editing and export method dereferences this with !!, so it must hold a project before
     * any of them is called.
     */
    val projectVideo: MutableLiveData<ProjectVideo> = MutableLiveData()

    val listGalleryAddMore = MutableLiveData<ArrayList<Gallery>>()
    val listGalleryAddSplit = MutableLiveData<ArrayList<Gallery>>()
    val errorProcess = MutableLiveData<String>()
    val outPutFileMerge = MutableLiveData<File>()
    val outPutFileUpload = MutableLiveData<File>()
    val outPutGetDir = MutableLiveData<Resource<ArrayList<Dir>>>()
    val position = MutableLiveData<Int>()
    val selectedChanged = MutableLiveData<Int>()
    var isAddNewAudio = false
    var isFullScreen = true
    var setUpFullScreen = MutableLiveData(false)
    var onPauseVideo = MutableLiveData<Boolean>()
    var currentPositionPlay = MutableLiveData<Int>()
    var currentPositionAudio = MutableLiveData<Int>()
    var linkDirectory = ArrayList<String>()
    /**
     * Passed as the target directory to uploadVideo at whichever pipeline step turns out to be the
     * last.
     */
    var directoty = ""
    /**
     * Set to loading when a merge starts, whether or not isUpload is set, and to success or error
     * only by uploadVideo.
     */
    var processUpload = MutableLiveData<Resource<String>>()

    /**
     * The audio type that trimAudio writes its result to; it is matched against Audio.type, not
     * used as a list index.
     */
    var audioPick = 1
    var audioStartTime = 1
    var audioChangeData = MutableLiveData<Int>()
    var trimAudioSuccess = MutableLiveData<Boolean>()

    var containerWidth = 1L
    var totalDurationVideos = 1L
    var reInitPlayExo = MutableLiveData<Boolean>()
    var updateDB = MutableLiveData<Boolean>()

    /**
     * Decides both where the final file is created (upload files instead of temporary ones) and
     * whether the last step uploads it or posts it to outPutFileMerge.
     */
    var isUpload = false
    var forderVideoB = false
    var dirDirectory: ArrayList<Dir> = arrayListOf()

    val galleryChosen: MutableLiveData<Gallery?> = MutableLiveData()

    /**
     * Seeds the lists so observers and callers never see a null list for them.
     */
    init {
        listGalleryAddMore.value = ArrayList()
        listGalleryAddSplit.value = ArrayList()
        setUpFullScreen.value = false
    }

    /**
     * Works on a copy of the gallery list and swaps it in whole, so the list object other code
     * holds is not changed while it is iterated.
     */
    fun deleteMedia(gallery: Gallery){
        ioScope.launch {
            // Membership is tested with equals, but removal below matches by id; only the first
            // gallery with that id is removed.
            val isExists = projectVideo.value!!.galleries.contains(gallery)
            val listMutable = ArrayList<Gallery>()
            listMutable.addAll(projectVideo.value!!.galleries)
            if (isExists){
                val iterator = listMutable.iterator()
                while (iterator.hasNext()){
                    val next = iterator.next()
                    if (next.id == gallery.id){
                        iterator.remove()
                        break
                    }
                }
                projectVideo.value!!.galleries = listMutable
                // Must run after the new list is assigned and before posting, so observers never
                // see marks beyond the shortened timeline.
                deleteMarkOutOfTime()
                projectVideo.postValue(projectVideo.value)
            }
        }
    }

    /**
     * Sums the real durations of the remaining clips and drops every mark ending after that total.
     * Example: clips of 5000 ms and 3000 ms, the 3000 ms one deleted, total 5000; a mark ending at
     * 6000 is removed, one ending at 5000 stays.
     */
    private fun deleteMarkOutOfTime(){
        val projectVideo = projectVideo.value!!
        var totalDuration = 0
        projectVideo.galleries.forEach {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(it.filePath)
            // Duration metadata is in milliseconds, the same unit as the marks; a file without it
            // throws here.
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            totalDuration += time.toLong().toInt()
            retriever.release()
        }

        val listMute: ArrayList<Mark> = ArrayList()
        for (mark in projectVideo.mark){
            if (mark.endMark > totalDuration){
                listMute.add(mark)
            }
        }
        // Mutates the mark list of the same object that deleteMedia then reposts.
        this.projectVideo.value!!.mark.removeAll(listMute)
    }

    /**
     * Renders a bundled image as a four-second clip and inserts it after currentGallery. Nothing
     * happens if the output file cannot be created.
     */
    fun addBlank(currentGallery: Gallery?, context: Context){
        ioScope.launch {
            val file = OptiUtils.createVideoMP4File(context)
            if (file != null){
                val blank = OptiUtils.copyFileToExternalStorage(R.raw.blank_image, "blank.png", context).path
                val output = file.path
                // ImageToVideoConverter takes its duration in microseconds, so this is 4,000,000.
                val durationAddBlank = TimeUnit.SECONDS.toMicros(4)
                val listenerAddBlank = object: EncodeListener {
                    override fun onProgress(progress: Float) {
                        Log.d("AddBlank", "progress = $progress")
                    }

                    override fun onCompleted() {
                        val list: ArrayList<Gallery> = ArrayList()
                        list.addAll(projectVideo.value!!.galleries)
                        // Null currentGallery inserts at the front; a gallery not in the list
                        // gives indexOf -1, plus 1, so it also lands at index 0.
                        val index = currentGallery?.let { list.indexOf(it) + 1 } ?: 0
                        val gallery = Gallery(file.path, GalleryType.BLANK)
                        if (list.isNotEmpty()){
                            // The blank clip takes the first clip's canvas so its frame matches
                            // the project; an empty project keeps the default setting.
                            gallery.setting.canvas = list[0].setting.canvas
                        }
                        list.add(index, gallery)
                        projectVideo.value!!.galleries = list
                        projectVideo.postValue(projectVideo.value)
                        Log.d("AddBlank", "onCompleted")
                    }

                    override fun onFailed(exception: Exception) {
                        val error = exception.message ?: "Convert Image to Video Failed!"
                        errorProcess.postValue(error)
                        Log.d("AddBlank", error)
                    }
                }
                ImageToVideoConverter(output, blank, listenerAddBlank, duration = durationAddBlank).start()
            }
        }
    }

    /**
     * Only checks the list for emptiness; the merge itself is driven by projectVideo's galleries.
     * Cancelling first stops any FFmpeg run still going before a new chain starts.
     */
    fun mergeVideo(context: Context, videos: ArrayList<File>){
        FFmpeg.cancel()
        if (videos.isEmpty()){
            errorProcess.value = "Empty list!"
        } else {
            //Videos without an audio track get a silent one before merging
            checkVideoSilent(context)
        }
    }

    /**
     * Runs as a loop through callbacks: each pass fixes one clip without audio, and addSilentAudio
     * calls back here on success. Example: three clips, two silent, gives two silent-track runs
     * and then the merge.
     */
    fun checkVideoSilent(context: Context){
        // Probes every clip up to the first match, so each pass rereads clips already fixed.
        val galleryChecked: Gallery? = projectVideo.value!!.galleries.firstOrNull { !Utils.isVideoHaveAudioTrack(it.filePath) }
        if (galleryChecked != null){
            addSilentAudio(galleryChecked, context)
        } else {
            mergeVideoCmd(context)
        }
    }

    /**
     * Removes audio from the merged file using the project's marks, then either mixes in picked
     * audio or finishes the chain.
     */
    fun removeAudio(context: Context, file: File){
        FFmpeg.cancel()
        ioScope.launch {
            withContext(Dispatchers.IO) {
                // With no picked audio this is the final step, so it writes to an upload file;
                // otherwise the file is temporary input for mergeAudioIntoVideo.
                val output = if (projectVideo.value!!.audioList.isNullOrEmpty() || projectVideo.value!!.audioList!!.isEmpty()){
                    if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                        OptiUtils.uploadVideoMP4File(context)
                    else
                        OptiUtils.uploadVideoMOVFile(context)
                } else {
                    if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                        OptiUtils.createVideoMP4File(context)
                    else
                        OptiUtils.createVideoMOVFile(context)
                }
                val callback = object : OptiFFMpegCallback{
                    override fun onProgress(progress: String) {
                        Log.d("REMOVE_AUDIO", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        // Passes output rather than convertedFile to the next step; both refer to
                        // the file this run wrote.
                        if (!projectVideo.value!!.audioList.isNullOrEmpty()){
                            mergeAudioIntoVideo(context, projectVideo.value!!.audioList!!, output!!)
                        } else{
                            if (isUpload){
                                uploadVideo(convertedFile, memo, convertedFile, directoty)
                            } else{
                                outPutFileMerge.postValue(convertedFile)
                            }
                        }

                        Log.d("MERGER_VIDEO", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        errorProcess.postValue("Something wrong, Please try again!")
                        Log.d("REMOVE_AUDIO", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {
                        Log.d("REMOVE_AUDIO", "onNotAvailable")
                    }

                    override fun onFinish() {
                        Log.d("REMOVE_AUDIO", "onFinish")
                    }
                }
                val cmd = OptiVideoEditor.with(context)
                    .removeAudio(file, projectVideo.value!!.mark, output!!)
                OptiVideoEditor.with(context)
                    .main(cmd, output, callback)
            }
        }
    }

    /**
     * Writes a copy of the clip with a silent track added and points the gallery at the copy, so
     * the next check sees it as having audio.
     */
    private fun addSilentAudio(gallery: Gallery, context: Context){
        FFmpeg.cancel()
        ioScope.launch {
            withContext(Dispatchers.IO) {
                val output = OptiUtils.createVideoMP4File(context)
                val callback = object : OptiFFMpegCallback{
                    override fun onProgress(progress: String) {
                        Log.d("ADD_SILENT", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        // Changes the gallery object inside projectVideo directly, without
                        // reposting; the change only matters to the ongoing export.
                        gallery.filePath = output!!.path
                        checkVideoSilent(context)
                        Log.d("ADD_SILENT", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        errorProcess.postValue("Something wrong, Please try again!")
                        Log.d("ADD_SILENT", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {
                        Log.d("ADD_SILENT", "onNotAvailable")
                    }

                    override fun onFinish() {
                        Log.d("ADD_SILENT", "onFinish")
                    }
                }
                val cmd = OptiVideoEditor.with(context)
                    .addSilentVideo(File(gallery.filePath), output!!)

                OptiVideoEditor.with(context)
                    .main(cmd, output, callback)
            }
        }
    }

    /**
     * Merges all galleries into one file and routes it: marks go to removeAudio first, otherwise
     * picked audio goes to mergeAudioIntoVideo, otherwise the file is final.
     */
    private fun mergeVideoCmd(context: Context){
        FFmpeg.cancel()
        ioScope.launch {
            withContext(Dispatchers.IO) {
                // Only when neither marks nor picked audio exist is the merge the last step, so
                // only then is the upload file used directly.
                val output = if (projectVideo.value!!.mark.isNullOrEmpty() && projectVideo.value!!.audioList.isNullOrEmpty()){
                    if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                        OptiUtils.uploadVideoMP4File(context)
                    else
                        OptiUtils.uploadVideoMOVFile(context)
                } else {
                    if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                        OptiUtils.createVideoMP4File(context)
                    else
                        OptiUtils.createVideoMOVFile(context)
                }

                val callback = object : OptiFFMpegCallback{
                    override fun onProgress(progress: String) {
                        Log.d("MERGER_VIDEO", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        if (!projectVideo.value!!.mark.isNullOrEmpty()){
                            removeAudio(context, output!!)
                        } else{
                            if (!projectVideo.value!!.audioList.isNullOrEmpty()){
                                mergeAudioIntoVideo(context, projectVideo.value!!.audioList!!, output!!)
                            } else {
                                if (isUpload){
                                    uploadVideo(convertedFile, memo, convertedFile, directoty)
                                } else{
                                    outPutFileMerge.postValue(convertedFile)
                                }
                            }
                        }

                        Log.d("MERGER_VIDEO", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        errorProcess.value = "Something wrong, Please try again!"
                        Log.d("MERGER_VIDEO", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {
                        Log.d("MERGER_VIDEO", "onNotAvailable")
                    }

                    override fun onFinish() {
                        Log.d("MERGER_VIDEO", "onFinish")
                    }
                }

                val cmd = OptiVideoEditor.with(context)
                    .mergeVideos(projectVideo.value!!, output!!)
                // Posted before the run starts, so the UI shows progress for the whole chain, not
                // only the upload.
                processUpload.postValue(Resource.loading())

                OptiVideoEditor.with(context)
                    .main(cmd, output, callback)
            }
        }
    }

    /**
     * Always the last FFmpeg step of the chain, so its output location follows isUpload rather
     * than the content of the project.
     */
    fun mergeAudioIntoVideo(context: Context, listAudio: ArrayList<Audio>, videoFile: File){
        FFmpeg.cancel()
        val output = if (!isUpload){
            if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                OptiUtils.createVideoMP4File(context)
            else
                OptiUtils.createVideoMOVFile(context)
        } else{
            if (projectVideo.value!!.setting.format == OutputVideo.MP4)
                OptiUtils.uploadVideoMP4File(context)
            else
                OptiUtils.uploadVideoMOVFile(context)
        }
        val callback = object : OptiFFMpegCallback{
            override fun onProgress(progress: String) {
                Log.d("MERGER_AUDIO_VIDEO", "onProgress")
            }

            // Runs on whatever thread FFmpeg calls back on; postValue and the upload coroutine do
            // not depend on that thread.
            override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                if (isUpload){
                    uploadVideo(convertedFile, memo, convertedFile, directoty)
                } else{
                    outPutFileMerge.postValue(convertedFile)
                }
                Log.d("MERGER_AUDIO_VIDEO", "onSuccess")
            }

            override fun onFailure(error: Exception) {
                errorProcess.value = "Something wrong, Please try again!"
                Log.d("MERGER_AUDIO_VIDEO", "onFailure")
            }

            override fun onNotAvailable(error: Exception) {
                Log.d("MERGER_AUDIO_VIDEO", "onNotAvailable")
            }

            override fun onFinish() {
                Log.d("MERGER_AUDIO_VIDEO", "onFinish")
            }
        }
        val cmd = OptiVideoEditor.with(context)
            .mergeAudioIntoVideo(listAudio, videoFile, output!!)

        OptiVideoEditor.with(context)
            .main(cmd, output, callback)
    }

    /**
     * Cuts audioFile between startTime and endTime into a new audio file and swaps that file into
     * the picked audio entry.
     */
    fun trimAudio(audioFile: File, context: Context, startTime: String, endTime: String){
        FFmpeg.cancel()
        val output = OptiUtils.createAudioFile(context)
        val callback = object : OptiFFMpegCallback{
            override fun onProgress(progress: String) {
                Log.d("TRIM_AUDIO", "onProgress")
            }

            override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                // If no audio entry has type audioPick, nothing is replaced, but the change and
                // success values below are still set.
                projectVideo.value?.audioList?.find { it.type == audioPick }?.audioPath = convertedFile.path
                // Observers learn which audio slot changed from this value; it is the type, not a
                // position.
                audioChangeData.value = audioPick
                trimAudioSuccess.value = true
                Log.d("TRIM_AUDIO", "onSuccess")
            }

            override fun onFailure(error: Exception) {
                errorProcess.value = "Something wrong, Please try again!"
                Log.d("TRIM_AUDIO", "onFailure")
            }

            override fun onNotAvailable(error: Exception) {
                Log.d("TRIM_AUDIO", "onNotAvailable")
            }

            override fun onFinish() {
                Log.d("TRIM_AUDIO", "onFinish")
            }
        }
        val cmd = OptiVideoEditor.with(context)
            .trimAudio(audioFile, startTime, endTime, output!!)

        OptiVideoEditor.with(context)
            .main(cmd, output, callback)
    }

    /**
     * Starts the same pipeline as a local export, with isUpload set so the final step uploads
     * instead of posting to outPutFileMerge.
     */
    fun uploadToServer(context: Context){
        isUpload = true
        val listFile = ArrayList<File>()
        projectVideo.value!!.galleries.forEach {
            listFile.add(File(it.filePath))
        }
        mergeVideo(context, listFile)

    }

    /**
     * Sends the file as multipart form data with the memo as a text part. In every call shown,
     * file and outputFile are the same file, so the posted path is the uploaded file.
     */
    fun uploadVideo(file: File, memo: String, outputFile: File, directory: String) = viewModelScope.launch(Dispatchers.IO){
        Log.d("UPLOAD_FILE_SERVER", file.path + " - " + OptiUtils.nameVideo)
        // Takes the text after the last dot as the extension; for "/x/out.mp4" this gives ".mp4".
        val exVideo = "." + file.path.split(".")[file.path.split(".").lastIndex]
        val memoRB = memo.toRequestBody("text/plain".toMediaTypeOrNull())
        val picture = file.asRequestBody("*/*".toMediaTypeOrNull())
        // The server sees the name OptiUtils.nameVideo plus that extension, not the local file
        // name.
        val mainPart = MultipartBody.Part.createFormData("file", OptiUtils.nameVideo + exVideo, picture)

        // Only Success and Error are handled; any other result type leaves processUpload in its
        // loading state.
        when(val result = repository.uploadVideo(memoRB, mainPart, directory)){
            is Result.Success -> {
                outPutFileUpload.postValue(outputFile)
                processUpload.postValue(Resource.success(outputFile.path))
            }
            is Result.Error -> {
                processUpload.postValue(Resource.error(result.exception))
                errorViewModel.postValue(result.exception)
            }
            else -> {

            }
        }
    }

    /**
     * Posts loading first, then the directory list or the error, all from the IO dispatcher, so
     * the UI must observe rather than read the value right after calling.
     */
    fun getDir() {
        viewModelScope.launch(Dispatchers.IO) {
            outPutGetDir.postValue(Resource.loading())
            when(val result = repository.getDir()){
                is Result.Success -> {
                    // The result wraps a response whose own data field holds the directory list.
                    outPutGetDir.postValue(Resource.success(result.data.data))
                }
                is Result.Error -> {
                    outPutGetDir.postValue(Resource.error(result.exception))
                }
                else -> {

                }
            }
        }
    }

    /**
     * Saves the current project as it is; the logged number is what the DAO returns.
     */
    fun updateProject(){
        ioScope.launch {
            val result: Int = db.projectVideoDao.updateProject(projectVideo.value!!)
            Log.d("RESULT", "Update $result")
        }
    }

    /**
     * Needs the project to have a database id; a project without one throws before the DAO is
     * called.
     */
    fun deleteProject(){
        ioScope.launch {
            val result: Int = db.projectVideoDao.deleteProject(projectVideo.value!!.id!!)
            Log.d("RESULT", "Delete $result")
        }
    }

    // Mark times in seconds: "start-start-...;end-end-..."
    val memo: String
        get() {
            var memo = ""
            var startTimes = ""
            var endTimes = ""
            // Marks with endMark 0 are left out, so with no other mark the memo stays empty.
            if (projectVideo.value!!.mark.any { it.endMark != 0 }){
                // A point, whatever the device's locale, as the server reads the times.
                val df = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))
                // Example: marks (1500, 4200), (0, 0) and (10000, 12300) give "1.5-10;4.2-12.3";
                // the (0, 0) mark is skipped and "##.#" drops the ".0" from 10.
                for (mark: Mark in projectVideo.value!!.mark) {
                    if (mark.endMark != 0) {
                        startTimes += df.format(mark.startMark.toFloat()/1000) + "-"
                        endTimes += df.format(mark.endMark.toFloat()/1000) + "-"
                    }
                }
                // Strips the trailing dash each loop pass leaves; the any() check above ensures at
                // least one time was added, so the string is never empty here.
                startTimes = startTimes.substring(0, startTimes.length - 1)
                endTimes = endTimes.substring(0, endTimes.length - 1)
                memo = "$startTimes;$endTimes"
            }
            return memo
        }

}
