/*
 * Loads audio entries from the device's MediaStore in pages and publishes them through LiveData,
 * and runs FFmpeg jobs that turn a chosen file into an extracted audio file. getAudio queries the
 * external files table for audio rows, newest first. It resolves each row id to a file path,
 * appends the page to listAudio and posts the page alone to listAudioAddMore. addSilentAudio
 * writes an MP4 with addSilentVideo, then points the Gallery at that file and passes it to
 * extractorAudio. extractorAudio posts the same Gallery, now pointing at the audio file, to
 * audioExtracted, or posts the error message to errorViewModel.
 */
package com.bravevel.video.view.audio

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.arthenica.mobileffmpeg.FFmpeg
import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.ffmpeg.OptiFFMpegCallback
import com.bravevel.video.ffmpeg.OptiOutputType
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.ffmpeg.OptiVideoEditor
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.utils.RealPathUtil

import java.io.File
import java.util.ArrayList
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioViewModel(application: Application) : BaseViewModel(application) {
    var listAudio = MutableLiveData<List<Gallery>>()
    var listAudioAddMore = MutableLiveData<List<Gallery>>()
    var audioChosen = MutableLiveData<Gallery>()
    var audioExtracted = MutableLiveData<Gallery>()
    fun getAudio(context: Context) {
        ioScope.launch {
            val listData = LinkedList<Gallery>()
            val audioCursorTemp = getGalleryCursor(context)
            // Load the next page of up to 15 audio files after those already loaded
            val currentSize = listAudio.value?.size ?: 0
            // Example: with 30 entries loaded and 37 audio rows, partialSize is 45, which is
            // clamped to 37, so rows 30 to 36 are read. Each getGallerySize call runs its own
            // fresh query.
            var partialSize = currentSize + 15
            if (partialSize >= getGallerySize(context)) partialSize = getGallerySize(context)
            if (audioCursorTemp != null) {
                try {
                    // Column 0 is _ID, since the projection holds only that column. Positions
                    // follow the DATE_ADDED DESC order, so audio added between calls pushes
                    // earlier rows to higher positions.
                    for (i in currentSize until partialSize) {
                        audioCursorTemp.moveToPosition(i)
                        listData.add(Gallery(
                            filePath = RealPathUtil.getRealPathFromURI(
                                context,
                                getMediaUri(audioCursorTemp.getString(0))
                            ),
                            type = GalleryType.AUDIO,
                        ))
                    }
                    Log.i("PartialGallerySize", " ${listData.size}")
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    audioCursorTemp.close()
                }
            }
            // A new list of the old entries plus this page replaces the old value, so the previous
            // list object is left unchanged.
            val allAudios = ArrayList<Gallery>()
            listAudio.value?.let { allAudios.addAll(it) }
            allAudios.addAll(listData)
            listAudio.postValue(allAudios)
            listAudioAddMore.postValue(ArrayList(listData))
        }
    }

    private fun getMediaUri(id: String) = ContentUris.withAppendedId(
        MediaStore.Files.getContentUri("external"), id.toLong()
    )

    private fun getGallerySize(context: Context): Int {
        // Opens a separate query only to read its row count, then closes that cursor.
        val galleryCursor = getGalleryCursor(context)!!
        val count = galleryCursor.count
        galleryCursor.close()
        return count
    }

    /**
     * Selects rows whose MEDIA_TYPE equals MEDIA_TYPE_AUDIO, with no selection args. The caller
     * must close the returned cursor, which may be null.
     */
    private fun getGalleryCursor(context: Context): Cursor? {
        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        val queryUri = MediaStore.Files.getContentUri("external")
        val orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        return context.contentResolver.query(
            queryUri, projection,
            MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO,
            null, orderBy
        )
    }

    fun addSilentAudio(gallery: Gallery, context: Context) {
        // Stops any FFmpeg session that is running before this job starts.
        FFmpeg.cancel()
        ioScope.launch {
            withContext(Dispatchers.IO) {
                val mFileOutput = OptiUtils.createVideoMP4File(context)
                val commandAddAudio =
                    OptiVideoEditor.with(context).addSilentVideo(File(gallery.filePath), mFileOutput!!)
                OptiVideoEditor.with(context)
                    .main(commandAddAudio, mFileOutput, object : OptiFFMpegCallback {
                        override fun onProgress(progress: String) {
                            Log.d("ADD_SILENT", "onProgress")
                        }

                        override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                            // Takes the path of mFileOutput rather than convertedFile, so
                            // extractorAudio reads the new MP4.
                            gallery.filePath = mFileOutput.path
                            extractorAudio(gallery, context)
                            Log.d("ADD_SILENT", "onSuccess")
                        }

                        // Failures of this step are only logged, and nothing is posted to
                        // errorViewModel or audioExtracted.
                        override fun onFailure(error: Exception) {
                            Log.d("ADD_SILENT", "onFailure")
                        }

                        override fun onNotAvailable(error: Exception) {
                            Log.d("ADD_SILENT", "onNotAvailable")
                        }

                        override fun onFinish() {
                            Log.d("ADD_SILENT", "onFinish")
                        }
                    })
            }
        }
    }

    fun extractorAudio(gallery: Gallery, context: Context) {
        ioScope.launch {
            val mFile = OptiUtils.createAudioFile(context)
            // If createAudioFile returns null, no command runs and no LiveData is posted.
            mFile?.let {
                val command =
                    OptiVideoEditor.with(context).extractorAudio(File(gallery.filePath), it)
                OptiVideoEditor.with(context).main(command, it, object : OptiFFMpegCallback {
                    override fun onProgress(progress: String) {
                        Log.d("EXTRACT_AUDIO", "onProgress")
                    }

                    override fun onSuccess(convertedFile: File, type: OptiOutputType) {
                        // The passed Gallery is changed in place, so any other holder of this
                        // object also sees the audio path.
                        gallery.filePath = convertedFile.path
                        audioExtracted.postValue(gallery)
                        Log.d("EXTRACT_AUDIO", "onSuccess")
                    }

                    override fun onFailure(error: Exception) {
                        // The message may be null, and it is posted as it is.
                        errorViewModel.postValue(error.message)
                        Log.d("EXTRACT_AUDIO", "onFailure")
                    }

                    override fun onNotAvailable(error: Exception) {
                    }

                    override fun onFinish() {
                        Log.d("EXTRACT_AUDIO", "onFinish")
                    }
                })
            }
        }
    }

}
