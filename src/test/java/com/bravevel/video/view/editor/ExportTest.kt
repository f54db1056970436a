/*
 * Robolectric tests that export a project through the editor's save dialog and inspect the written
 * file with the Host probing helpers. Each test starts the editor on a project that is not stored
 * and taps the save button and then a dialog option. It then waits for the success toast, whose
 * text ends in the saved file's path. savedFile turns that toast back into a File, so every check
 * after a save depends on the toast's exact prefix.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.model.Audio
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.Mark
import com.bravevel.video.model.OutputVideo
import com.bravevel.video.model.Position
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.QualityVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.custom.SaveOptionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val dir = TemporaryFolder()

    @get:Rule
    val host = Host.Rule()

    /** A picture clip (silent, as the gallery makes it), a video clip with a text, a sound lane; 1:1 at 720. */
    private fun project(format: OutputVideo): ProjectVideo {
        val text = DecorationText(id = 1, text = "Hello", colorCode = "#FFFF00", fontPath = File("src/main/res/font/roboto_regular.ttf").absolutePath,
            position = Position().apply { strX = "0.25*w"; strY = "0.5*h" })
        val picture = Gallery(Host.clip(dir.newFile("picture.mp4"), 4.0, 320, 320, silent = true).path, GalleryType.IMAGES, id = 1)
        val video = Gallery(Host.clip(dir.newFile("video.mp4"), 2.0, 640, 360).path, GalleryType.VIDEOS, id = 2, listText = arrayListOf(text))
        val song = File(dir.root, "song.aac").also { Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=3", "-c:a", "aac", it.path) }
        val setting = SettingProject(size = QualityVideo.HD, canvas = CanvasVideo.C11, format = format)
        return ProjectVideo(arrayListOf(picture, video), setting = setting, audioList = arrayListOf(Audio(1000, song.path, 1))).also { it.id = 1 }
    }

    /** Opens the project in the editor and chooses an option of the save button's dialog. */
    private fun save(project: ProjectVideo, option: Int): EditorVideoActivity {
        Host.mediaStore(dir.newFolder("media"))
        val editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        editor.findViewById<ImageView>(R.id.icSave).performClick()
        Host.dialog<SaveOptionDialog>().findViewById<TextView>(option).performClick()
        // The toast is the only sign that the save finished and the only place the saved path
        // appears.
        Host.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(editor.getString(R.string.successfully_saved)) == true }
        return editor
    }

    private fun savedFile(editor: EditorVideoActivity) =
        File(ShadowToast.getTextOfLatestToast().toString().removePrefix(editor.getString(R.string.successfully_saved)))

    @Test
    fun saveJoinsTheClipsWithTheTextAndSoundAtTheCanvasSize() {
        val editor = save(project(OutputVideo.MP4), R.id.tvSaveVideo)
        val file = savedFile(editor)
        assertTrue(file.name.endsWith(".mp4"))
        val info = Host.probe(file)
        assertEquals(6.0, info.getValue("duration").toDouble(), 0.15)
        assertEquals("720" to "720", info["width"] to info["height"])
        // An audio stream is present even though the picture clip is silent, since the video clip
        // and the song supply sound.
        assertTrue(info.containsKey("audio"))
        // The saved file must also be listed in the media store's video table under its DATA path.
        editor.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            assertTrue(generateSequence { if (it.moveToNext()) it.getString(0) else null }.contains(file.path))
        }
    }

    @Test
    fun saveAsMovGivesAMovFile() {
        val editor = save(project(OutputVideo.MOV), R.id.tvSaveVideo)
        val file = savedFile(editor)
        assertTrue(file.name.endsWith(".mov"))
        assertEquals(6.0, Host.seconds(file), 0.15)
    }

    @Test
    fun saveAndShareSendsTheFileThroughTheProvider() {
        val editor = save(project(OutputVideo.MP4), R.id.tvShare)
        val chooser = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI uses the app's provider authority and a movies path that ends in the
        // saved file's name.
        assertEquals("content://com.bravevel.video.provider/movies/" + savedFile(editor).name, uri.toString())
    }

    @Test
    fun marksMuteTheirSpans() {
        val clip = Gallery(Host.clip(dir.newFile("video.mp4"), 4.0).path, GalleryType.VIDEOS, id = 1)
        val project = ProjectVideo(arrayListOf(clip), setting = SettingProject(), mark = arrayListOf(Mark(1000, 3000))).also { it.id = 1 }
        val file = savedFile(save(project, R.id.tvSaveVideo))
        // Mark(1000, 3000) mutes 1 s to 3 s; the window inside the span keeps 0.2 s margins, and
        // the window after it must still be loud.
        assertTrue(Host.loudness(file, 1.2, 2.8) < -80)
        assertTrue(Host.loudness(file, 3.2, 3.9) > -40)
    }

    @Test
    fun aFailedSaveSaysSoAndThePreviewComesBackAfterTheAppReturns() {
        // The sound lane's file is gone from the device by the time of the save.
        val project = project(OutputVideo.MP4).also { File(it.audioList!![0].audioPath!!).delete() }
        Host.mediaStore(dir.newFolder("media"))
        val editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        editor.findViewById<ImageView>(R.id.icSave).performClick()
        Host.dialog<SaveOptionDialog>().findViewById<TextView>(R.id.tvSaveVideo).performClick()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Something wrong, Please try again!" }
        val preview = editor.findViewById<PlayerView>(R.id.ePlayerMain)
        val before = preview.player
        Host.leaveAndReturn(editor)
        // The preview must get a new player object after the app leaves and returns; up to 10 s
        // are allowed for this.
        Host.waitUntil(10_000) { preview.player.let { it != null && it !== before } }
    }
}
