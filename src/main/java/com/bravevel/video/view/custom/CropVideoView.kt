/*
 * Shows a video frame in a crop view that follows playback. setVideoPath stores the gallery item
 * and playback controller, hands the controller the layout's texture view with a position
 * callback, then loads the frame at 0 ms. Each reported position loads its frame on an IO
 * coroutine, and the result is set on the main thread. The requested and shown counters decide
 * which result gets displayed.
 */
package com.bravevel.video.view.custom

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.FrameLayout
import com.bravevel.video.R
import com.bravevel.video.model.Gallery
import com.theartofdev.edmodo.cropper.CropImageView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CropVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var gallery: Gallery? = null
    private var controlPlayback: ControlPlayMediaCustom? = null
    /**
     * Ticket of the newest load started. Each loadFrame takes the next value.
     */
    private var requested = 0
    /**
     * Ticket of the frame on screen. It stays 0 until the first bitmap arrives.
     */
    private var shown = 0
    val ioScope = CoroutineScope(Dispatchers.IO)

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_crop_video, this, true)

    }

    /**
     * Must run before any frame load, because loadFrame reads gallery with !!.
     */
    fun setVideoPath(
        gallery: Gallery,
        mControlPlayback: ControlPlayMediaCustom
    ) {
        this.gallery = gallery
        this.controlPlayback = mControlPlayback
        controlPlayback?.flagCheckTexture = true
        controlPlayback?.setTexture(findViewById<TextureView>(R.id.textureCrop), gallery, object : ControlPlayMediaCustom.IMediaPlay {
            override fun onPlaying(currentPosition: Int) {
                // Each playback update starts a new frame extraction, so loads for nearby
                // positions can overlap; a late one never replaces a newer one.
                loadFrame(currentPosition)
            }

            override fun isPlaying(isPlaying: Boolean) {

            }

        })
        loadVideo()
    }

    private fun loadVideo() {
        loadFrame(0)
    }

    private fun loadFrame(position: Int) {
        val request = ++requested
        ioScope.launch {
           val retriever = MediaMetadataRetriever()
           try {
               retriever.setDataSource(context, Uri.parse(gallery!!.filePath))
               // Position is in milliseconds but the retriever takes microseconds, so 1500 becomes
               // 1,500,000. OPTION_CLOSEST_SYNC returns the nearest sync frame, not always the
               // exact one.
               val bitmap = retriever.getFrameAtTime(
                   TimeUnit.MICROSECONDS.convert(
                       position.toLong(),
                       TimeUnit.MILLISECONDS
                   )
                   , MediaMetadataRetriever.OPTION_CLOSEST_SYNC
               )
               if (bitmap != null) {
                   withContext(Dispatchers.Main) {
                       // A frame asked for before the one shown, that comes in late, is not shown.
                       if (request > shown) {
                           shown = request
                           findViewById<CropImageView>(R.id.cropFrame).setImageBitmap(bitmap)
                       }
                   }

               }
           } catch (e: Throwable) {
               // Errors go to the default uncaught exception handler instead of being rethrown in
               // the coroutine.
               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
           } finally {
               // Runs on success and on failure, so every retriever created here is released.
               retriever.release()
           }
        }

    }

}
