package com.bravevel.video.host

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVideoView
import java.io.File

/**
 * The host's part: Robolectric's VideoView knows nothing of a file. This shadow tells it the real
 * file's length and picture size, as ffprobe reads them, and then reports it prepared, as a
 * phone's VideoView does once its player is ready.
 */
@Implements(VideoView::class)
class FfprobeVideoView : ShadowVideoView() {
    @RealObject
    private lateinit var view: VideoView

    @Implementation
    override fun setVideoURI(uri: Uri) {
        super.setVideoURI(uri)
        val file = File(uri.path ?: return)
        if (!file.isFile) return
        val info = FfprobeMediaMetadataRetriever.probe(file)
        setDuration(((info["duration"]?.toDoubleOrNull() ?: 0.0) * 1000).toInt())
        for ((field, key) in listOf("mVideoWidth" to "width", "mVideoHeight" to "height")) {
            VideoView::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(view, info[key]?.toInt() ?: 0)
        }
        view.requestLayout()
        view.post {
            val player = MediaPlayer().apply { setDataSource(file.path); prepare() }
            onPreparedListener?.onPrepared(player)
        }
    }
}
