/*
 * Pages MediaStore images, videos or both into LiveData lists 15 rows at a time, tracks the items
 * the user has chosen, turns chosen still images into short MP4 clips, and saves projects through
 * the database DAO. Each loader takes the size of its accumulated list as the start offset and
 * queries a fresh cursor sorted newest first. It then posts both the grown full list and the new
 * slice alone. convertImageToVideo starts one conversion per chosen image, and completions are
 * counted in shared fields so hasProcessImage becomes true when the count reaches the total.
 */
package com.bravevel.video.view.gallery

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.arthenica.mobileffmpeg.FFmpeg
import com.daasuu.imagetovideo.EncodeListener
import com.daasuu.imagetovideo.ImageToVideoConverter
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.utils.RealPathUtil

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryViewModel(application: Application) : BaseViewModel(application) {

    val galleryChanged = MutableLiveData<Gallery>()
    val galleryRemoveFromListChosen = MutableLiveData<Gallery>()
    /**
     * The user's picks; updateMediaChosen and convertImageToVideo read its value with !!, so they
     * depend on init having set it.
     */
    val listChosen = MutableLiveData<ArrayList<Gallery>>()
    val hasProcessImage = MutableLiveData<Boolean>()
    val errorProcess = MutableLiveData<String>()
    /**
     * Not set in init, so its value starts null and fetchGalleryImages then reads an offset of 0.
     */
    val listMedia = MutableLiveData<ArrayList<Gallery>>()
    val listVideo = MutableLiveData<ArrayList<Gallery>>()
    val listImage = MutableLiveData<ArrayList<Gallery>>()
    /**
     * These three receive only the entries added by the latest page load, while the lists above
     * hold everything loaded so far.
     */
    val listMediaLoadmore = MutableLiveData<ArrayList<Gallery>>()
    val listVideoLoadmore = MutableLiveData<ArrayList<Gallery>>()
    val listImageLoadmore = MutableLiveData<ArrayList<Gallery>>()
    var listProject: LiveData<List<ProjectVideo>> = db.projectVideoDao.get()

    /**
     * Set to true on the background coroutine once the DAO call returns; it is a plain field, so
     * nothing is notified.
     */
    var insertSuccess = false

    /**
     * Shared between convertImageToVideo, which resets both, and the conversion callbacks, which
     * advance the counter.
     */
    private var totalImage = 0
    private var counterImageProcess = 0

    init {
        listVideo.value = arrayListOf()
        listImage.value = arrayListOf()
        listChosen.value = arrayListOf()
        listMediaLoadmore.value = arrayListOf()
        listVideoLoadmore.value = arrayListOf()
        listImageLoadmore.value = arrayListOf()
    }

    /**
     * Only 1 maps to IMAGES; every other value, including the MediaStore video type 3, maps to
     * VIDEOS.
     */
    private fun getMediaType(type: Int): GalleryType {
        return when (type) {
            1 -> GalleryType.IMAGES
            else -> GalleryType.VIDEOS
        }
    }


    /**
     * @return the number of gallery entries of the given type.
     */
    private fun getGallerySize(context: Context, type: Int): Int {

        // Runs a separate query just to count rows; the !! throws if the resolver returns null.
        val cursor: Cursor = getGalleryCursor(context, type)!!
        val size = cursor.count
        cursor.close()
        return size

    }

    /**
     * Each call loads the next page of up to 15 videos and appends it to listVideo.
     */
    fun getVideos(context: Context) {
        ioScope.launch {
            val tempList = mutableListOf<Gallery>()
            val cursor: Cursor? = getGalleryCursor(context, 2)

            // Example: with 30 entries loaded, fromIndex is 30 and toIndex 45. If there are only
            // 38 videos, toIndex is clamped to 38 and rows 30 to 37 are read. If fromIndex is
            // already at the total, the range is empty and an empty slice is posted.
            val fromIndex = listVideo.value?.size ?: 0
            var toIndex = fromIndex + 15
            if (toIndex >= getGallerySize(context, 2)) {
                toIndex = getGallerySize(context, 2)
            }

            if (cursor != null) {
                try {
                    // Column 0 is _ID and column 1 is DATE_TAKEN, matching the projection for type
                    // 2.
                    for (i in fromIndex until toIndex) {
                        cursor.moveToPosition(i)
                        // The same resolved path is passed as the first and last argument, and the
                        // row id is kept as a Long.
                        tempList.add(
                            Gallery(
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                ),
                                GalleryType.VIDEOS,
                                cursor.getLong(1),
                                0,
                                false,
                                0,
                                0,
                                cursor.getLong(0),
                                null,
                                false,
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                )
                            )
                        )
                    }
                    cursor.close()
                    // If building an entry throws, the handler logs it, and the entries built
                    // before the failure are still posted below.
                    Log.i("PartialGallerySize", " " + tempList.size)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // The offset comes from listVideo.value, which postValue only updates once the main
            // thread runs it, so a second call must wait until the previous page has arrived.
            val newList = ArrayList<Gallery>()
            val moreList = ArrayList<Gallery>()

            listVideo.value?.let { newList.addAll(it) }
            newList.addAll(tempList)

            moreList.addAll(tempList)

            listVideo.postValue(newList)
            listVideoLoadmore.postValue(moreList)
        }

    }

    /**
     * Same paging as getVideos, but with type 1 and entries marked IMAGES.
     */
    fun getImages(context: Context) {
        ioScope.launch {
            val tempList = mutableListOf<Gallery>()
            val cursor: Cursor? = getGalleryCursor(context, 1)

            val fromIndex = listImage.value?.size ?: 0
            var toIndex = fromIndex + 15
            if (toIndex >= getGallerySize(context, 1)) {
                toIndex = getGallerySize(context, 1)
            }

            if (cursor != null) {
                try {
                    for (i in fromIndex until toIndex) {
                        cursor.moveToPosition(i)
                        tempList.add(
                            Gallery(
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                ),
                                GalleryType.IMAGES,
                                cursor.getLong(1),
                                0,
                                false,
                                0,
                                0,
                                cursor.getLong(0),
                                null,
                                false,
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                )
                            )
                        )
                    }
                    cursor.close()
                    Log.i("PartialGallerySize", " " + tempList.size)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            val newList = ArrayList<Gallery>()
            val moreList = ArrayList<Gallery>()

            listImage.value?.let { newList.addAll(it) }
            newList.addAll(tempList)

            moreList.addAll(tempList)

            listImage.postValue(newList)
            listImageLoadmore.postValue(moreList)
        }

    }

    /**
     * Loads images and videos together with type 0, so each row carries its media type in column
     * 2.
     */
    fun fetchGalleryImages(context: Context) {
        ioScope.launch {
            val tempList = mutableListOf<Gallery>()
            val cursor: Cursor? = getGalleryCursor(context, 0)

            val fromIndex = listMedia.value?.size ?: 0
            var toIndex = fromIndex + 15
            if (toIndex >= getGallerySize(context, 0)) {
                toIndex = getGallerySize(context, 0)
            }

            if (cursor != null) {
                try {
                    for (i in fromIndex until toIndex) {
                        cursor.moveToPosition(i)
                        // Column 2 is the MEDIA_TYPE string. It is parsed to Int and mapped
                        // through getMediaType.
                        tempList.add(
                            Gallery(
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                ),
                                getMediaType(cursor.getString(2).toInt()),
                                cursor.getLong(1),
                                0,
                                false,
                                0,
                                0,
                                cursor.getLong(0),
                                null,
                                false,
                                RealPathUtil.getRealPathFromURI(
                                    context,
                                    getMediaUri(cursor.getString(0))
                                )
                            )
                        )
                    }
                    cursor.close()
                    Log.i("PartialGallerySize", " " + tempList.size)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            val newList = ArrayList<Gallery>()
            val moreList = ArrayList<Gallery>()

            listMedia.value?.let { newList.addAll(it) }
            newList.addAll(tempList)

            moreList.addAll(tempList)

            listMedia.postValue(newList)
            listMediaLoadmore.postValue(moreList)
        }

    }

    // type 1: images only, type 2: videos only, otherwise images and videos
    private fun getGalleryCursor(context: Context, type: Int): Cursor? {

        // Each branch of the when assigns projection exactly once, which lets it stay a val.
        val projection: Array<String>

        val sort: String
        // The Files table on the external volume holds both images and videos, so one URI serves
        // every type.
        val uri: Uri = MediaStore.Files.getContentUri("external")

        // The selection embeds the MediaStore type constants directly, so no selection arguments
        // are passed.
        val selection = when (type) {
            1 -> {
                projection = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Images.Media.DATE_TAKEN
                )
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            }
            2 -> {
                projection = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Images.Media.DATE_TAKEN
                )
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            }
            else -> {
                // Only the mixed query adds MEDIA_TYPE as a third column, which fetchGalleryImages
                // reads at index 2.
                projection = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Files.FileColumns.MEDIA_TYPE
                )
                (MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            }
        }

        // Newest first by date taken; paging by position assumes every query returns the rows in
        // this same order.
        sort = MediaStore.Images.Media.DATE_TAKEN + " DESC"
        // The resolver may return null; the loaders check for that, but getGallerySize does not.
        return context.contentResolver.query(uri, projection, selection, null, sort)
    }

    /**
     * Builds a content URI for the row id in the Files table. An id that is not numeric throws
     * NumberFormatException in toLong.
     */
    private fun getMediaUri(id: String): Uri {
        var uri = MediaStore.Files.getContentUri("external")
        uri = ContentUris.withAppendedId(uri, id.toLong())
        return uri
    }

    /**
     * Matches by filePath. A selected item not yet listed is added and a deselected item that is
     * listed is removed; any other combination leaves the list unchanged.
     */
    fun updateMediaChosen(gallery: Gallery) {
        val galleryExist = listChosen.value!!.find { it.filePath == gallery.filePath }

        if (!gallery.isSelected && galleryExist != null) {
            listChosen.value?.remove(galleryExist)
        } else if (gallery.isSelected && galleryExist == null) {
            listChosen.value?.add(gallery)
        }
        // Reassigning the same list makes observers fire after the in-place change; setValue must
        // run on the main thread.
        listChosen.value = listChosen.value
    }

    /**
     * Stops any running FFmpeg work, then converts each chosen image into a video clip.
     */
    fun convertImageToVideo(context: Context) {
        FFmpeg.cancel()

        val listImageChosen = listChosen.value!!.filter { it.type == GalleryType.IMAGES }
        totalImage = listImageChosen.size
        counterImageProcess = 0
        // With no images chosen, the flag is set to true at once with setValue, so this path must
        // be called on the main thread.
        if (totalImage <= 0) {
            hasProcessImage.value = true
            return
        }

        // Each image gets its own coroutine, so conversions can run at the same time and finish in
        // any order.
        listChosen.value!!.let { list ->
            if (list.size > 0) {
                val iterator: Iterator<Gallery> = list.iterator()
                while (iterator.hasNext()) {
                    val gallery = iterator.next()
                    if (gallery.type == GalleryType.IMAGES) {
                        processImage(context, gallery)
                    }
                }
            }
        }
    }

    private fun processImage(context: Context, gallery: Gallery) {
        ioScope.launch {
            withContext(Dispatchers.IO) {
                // If no output file can be created, nothing is started or posted for this image.
                val outputFile = OptiUtils.createVideoMP4File(context)
                if (outputFile != null) {
                    // The context must be a BaseActivity, or the cast below throws
                    // ClassCastException; the display width sets the clip size.
                    val metrics = DisplayMetrics()
                    (context as BaseActivity).windowManager.defaultDisplay.getMetrics(metrics)
                    val width = metrics.widthPixels
                    // Produces a square clip, width by width pixels, lasting 4 seconds, which is
                    // 4,000,000 microseconds.
                    ImageToVideoConverter(
                        outputFile.path,
                        gallery.filePath,
                        object : EncodeListener {
                            override fun onProgress(progress: Float) {
                                Log.d("ImageToVideo", "progress = ${progress}")
                            }

                            override fun onCompleted() {
                                // Replaces the chosen item's path with the clip, so listChosen now
                                // points at video files.
                                gallery.filePath = outputFile.path
                                // Example: with totalImage 3, the three completions post false,
                                // false, then true.
                                counterImageProcess++
                                hasProcessImage.postValue(counterImageProcess == totalImage)
                                Log.d("ImageToVideo", "onCompleted")
                            }

                            // A failure posts its message but does not advance the counter.
                            override fun onFailed(exception: Exception) {
                                val error = exception.message ?: "Convert Image to Video Failed!"
                                errorProcess.postValue(error)
                                Log.d("ImageToVideo", error)
                            }
                        },
                        Size(width, width),
                        TimeUnit.SECONDS.toMicros(4)
                    ).start()
                }
            }
        }
    }

    /**
     * Adds the project on the IO scope and raises insertSuccess afterwards.
     */
    fun insertProject(projectVideo: ProjectVideo) {
        ioScope.launch {
            db.projectVideoDao.addMoreProject(projectVideo)
            insertSuccess = true
        }
    }
}
