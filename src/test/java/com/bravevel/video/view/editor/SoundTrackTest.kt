/*
 * Robolectric tests for the editor's sound-track tab, where lane 1 is tapped through llMedia and
 * drawn in llAudio and lane 2 through llMedia2 and llAudio2. openSoundTrack starts the editor,
 * switches to the tab and waits until the fragment's frames are loaded; every test must call it
 * first, because the editor and page fields are lateinit. Sounds are picked by starting
 * AudioPickerActivity with the recorded request and handing its result back by hand. Afterwards
 * the project is read live from EditorViewModel. ShadowMediaPlayer's create listener records every
 * MediaPlayer, so tests can count or find the lane players.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.model.Audio
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.view.audio.AudioPickerActivity
import com.bravevel.video.view.custom.AudioPickerDialog
import com.bravevel.video.view.custom.BravevelHorizontalScrollView
import com.bravevel.video.view.custom.TrimAudioDialog
import com.github.guilhe.views.SeekBarRangedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoundTrackTest {
    @get:Rule
    val dir = TemporaryFolder()

    @get:Rule
    val host = Host.Rule()

    private lateinit var editor: EditorVideoActivity
    private lateinit var page: View
    /**
     * A getter, so each read returns the view model's current project, including changes made
     * after edits.
     */
    private val project get() = ViewModelProvider(editor).get(EditorViewModel::class.java).projectVideo.value!!

    /** The editor on a project of two 4 s clips (or the given ones), on its sound-track page with the frames loaded. */
    private fun openSoundTrack(audio: ArrayList<Audio>? = null, clips: List<Gallery> = (0..1).map { Gallery(Host.clip(File(dir.root, "clip$it.mp4"), 4.0).path, GalleryType.VIDEOS, id = it + 1L) }) {
        Host.mediaStore(File(dir.root, "media"))
        val project = ProjectVideo(ArrayList(clips), setting = SettingProject(), audioList = audio).also { it.id = 1 }
        editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        editor.findViewById<TextView>(R.id.tvTabSoundTrack).performClick()
        // The fragment is added asynchronously, so its view may not exist right after the tab is
        // tapped.
        Host.waitUntil { editor.supportFragmentManager.fragments.any { it is SoundTrackFragment && it.view != null } }
        page = editor.supportFragmentManager.fragments.filterIsInstance<SoundTrackFragment>().single().requireView()
        Host.waitUntil { page.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** Picks a sound for a lane through the dialog's choice, as the user would, and hands the answer to the editor. */
    private fun pickSound(lane: Int, choice: Int, pick: (AudioPickerActivity) -> Unit) {
        page.findViewById<LinearLayout>(lane).performClick()
        // Host.dialog finds the open AudioPickerDialog, whose choice decides which picker screen
        // is requested.
        Host.dialog<AudioPickerDialog>().findViewById<TextView>(choice).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        val picker = Host.start(AudioPickerActivity::class.java, request.intent)
        pick(picker)
        Host.waitUntil { picker.isFinishing }
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Lane 1 draws in llAudio and any other lane in llAudio2.
        val drawn = page.findViewById<LinearLayout>(if (lane == R.id.llMedia) R.id.llAudio else R.id.llAudio2)
        Host.waitUntil { drawn.childCount == 1 && page.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // The reloaded strip redraws the lanes from a background hop; a user's next tap comes after it.
        val settled = SystemClock.uptimeMillis() + 500
        Host.waitUntil { SystemClock.uptimeMillis() >= settled }
    }

    private fun tapRow(rv: RecyclerView, position: Int) {
        Host.waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun musicAndAVideosSoundReachTheirLanesAtTheScrolledTimes() {
        File(dir.root, "media").mkdirs()
        Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=5", "-c:a", "aac", File(dir.root, "media/song.aac").path)
        Host.clip(File(dir.root, "media/walk.mp4"), 3.0)
        openSoundTrack()
        val strip = page.findViewById<BravevelHorizontalScrollView>(R.id.scrollFrame)
        // The scrollable width divided by the 8 s of clips gives pixels per second; a 1880 px
        // frame row in a 1080 px strip gives 800 / 8 = 100, so scrolling to 200 starts the sound
        // at 2000 ms.
        val pixelsPerSecond = page.findViewById<View>(R.id.llFrame).width.minus(strip.width) / 8

        strip.scrollTo(2 * pixelsPerSecond, 0)
        // song.aac is the only sound in the media folder, so it is row 0 of the music list.
        pickSound(R.id.llMedia, R.id.tvMusic) { picker -> tapRow(Host.view(picker, R.id.rvAudio), 0) }
        strip.scrollTo(5 * pixelsPerSecond, 0)
        pickSound(R.id.llMedia2, R.id.tvMp4) { picker ->
            val videos = Host.view<RecyclerView>(picker, R.id.rvGallery)
            Host.waitUntil { videos.adapter != null }
            tapRow(videos, 1)
        }

        val audios = project.audioList!!.sortedBy { it.type }
        // Sorted by lane, the picks start where the strip was scrolled: lane 1 at 2000 ms and lane
        // 2 at 5000 ms.
        assertEquals(listOf(1 to 2000, 2 to 5000), audios.map { it.type to it.startAudioTime })
        assertEquals(File(dir.root, "media/song.aac").path, audios[0].audioPath)
        assertEquals(3.0, Host.seconds(File(audios[1].audioPath!!)), 0.1)
        // The video's sound is saved as its own audio-only file, 3 s long like walk.mp4.
        assertEquals(listOf("audio"), Host.probe(File(audios[1].audioPath!!)).keys.filter { it == "audio" || it == "video" })
    }

    @Test
    fun trimCutsLaneOneAndDeleteEmptiesLaneTwo() {
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val song = File(dir.root, "song.aac")
        Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=5", "-c:a", "aac", song.path)
        // Both lanes use the 5 s song: lane 1 from 0 ms and lane 2 from 1000 ms.
        openSoundTrack(arrayListOf(Audio(0, song.path, 1), Audio(1000, song.path, 2)))
        Host.waitUntil { page.findViewById<LinearLayout>(R.id.llAudio2).childCount == 1 }

        page.findViewById<LinearLayout>(R.id.llAudio).performClick()
        page.findViewById<LinearLayout>(R.id.llTrimAudio).performClick()
        val dialog = Host.dialog<TrimAudioDialog>()
        val range = dialog.findViewById<SeekBarRangedView>(R.id.sbrvVideoTrim)
        Host.waitUntil { range.width > 0 }
        fun drag(fromMs: Int, toMs: Int) {
            // r is a 12 dp inset at each end of the bar, and x maps a time of the 5 s song into
            // the width between the insets; at 600 px and density 1, 1500 ms sits at 12 + 0.3 *
            // 576 = 184.8.
            val r = 12 * range.resources.displayMetrics.density
            fun x(ms: Int) = r + ms / 5000f * (range.width - 2 * r)
            val t = SystemClock.uptimeMillis()
            for ((action, ms) in listOf(MotionEvent.ACTION_DOWN to fromMs, MotionEvent.ACTION_MOVE to toMs, MotionEvent.ACTION_UP to toMs)) {
                // All three events share one timestamp, so they make a single instant press, move
                // and release of one thumb.
                range.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x(ms), range.height / 2f, 0))
            }
        }
        drag(0, 1500)
        drag(5000, 3500)
        assertEquals("00:00:01", dialog.findViewById<TextView>(R.id.actvStartTime).text)
        // The 1.5 s start and 3.5 s end display as whole seconds, and the cut is 3.5 - 1.5 = 2.0 s
        // long.
        assertEquals("00:00:03", dialog.findViewById<TextView>(R.id.actvEndTime).text)
        dialog.findViewById<ImageView>(R.id.iv_done).performClick()
        // Trimming writes a new file for lane 1, so its path differs from the song's.
        Host.waitUntil { project.audioList!!.first { it.type == 1 }.audioPath != song.path }
        assertEquals(2.0, Host.seconds(File(project.audioList!!.first { it.type == 1 }.audioPath!!)), 0.1)
        // The lanes' sounds are loaded again for the changed project; the players they replace are let go.
        assertEquals(2, players.count { it.dataSource != null && it.state != ShadowMediaPlayer.State.END })

        page.findViewById<LinearLayout>(R.id.llAudio2).performClick()
        page.findViewById<LinearLayout>(R.id.llDelete).performClick()
        Host.waitUntil { page.findViewById<LinearLayout>(R.id.llAudio2).childCount == 0 }
        // Deleting lane 2 removes its Audio from the project, leaving only lane 1.
        assertEquals(listOf(1), project.audioList!!.map { it.type })
    }

    @Test
    fun aLanesSoundPlaysWithThePreviewFromItsStartTime() {
        val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        val song = File(dir.root, "song.aac")
        Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=5", "-c:a", "aac", song.path)
        // The lane's sound starts at 1000 ms in the project.
        openSoundTrack(arrayListOf(Audio(1000, song.path, 1)))
        val controls = editor.findViewById<View>(R.id.csPlayerControlView)
        Host.waitUntil { editor.findViewById<View>(R.id.frPlayerContainer).visibility == View.VISIBLE }
        controls.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_play).performClick()
        // Finds the recorded player that plays the song file and is currently playing.
        val lane = { players.firstOrNull { it.second.dataSource == DataSource.toDataSource(song.path) && it.first.isPlaying }?.first }
        Host.waitUntil { lane() != null }
        assertEquals("00:01", controls.findViewById<TextView>(com.google.android.exoplayer2.ui.R.id.exo_position).text)
        // The lane starts when the preview reaches 1 s and plays from near the start of its own
        // file.
        assertTrue(lane()!!.currentPosition < 500)
    }

    @Test
    fun aClipOrSoundThatCannotBeReadLeavesTheRestWorking() {
        // The three clips are a normal 4 s clip, a path with no file, and a clip with 3 s of
        // pictures and 6 s of sound.
        val clips = listOf(
            Host.clip(File(dir.root, "clip0.mp4"), 4.0),
            File(dir.root, "gone.mp4"),
            // Pictures for its first 3 s only, so none is found at 4 s.
            File(dir.root, "short.mp4").also { Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=3", "-f", "lavfi", "-i", "sine=duration=6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", it.path) }
        ).mapIndexed { i, file -> Gallery(file.path, GalleryType.VIDEOS, id = i + 1L) }
        openSoundTrack(arrayListOf(Audio(0, File(dir.root, "gone.aac").path, 1)), clips)
        // Only two frames are drawn for the three clips, and the page still finishes loading.
        assertEquals(2, page.findViewById<LinearLayout>(R.id.llFrame).childCount)
        Host.waitUntil { page.findViewById<LinearLayout>(R.id.llAudio).childCount == 1 }

        page.findViewById<LinearLayout>(R.id.llAudio).performClick()
        page.findViewById<LinearLayout>(R.id.llTrimAudio).performClick()
        // Trimming a lane whose file cannot be read shows the sound_unreadable toast instead of
        // opening the trim dialog.
        assertEquals(editor.getString(R.string.sound_unreadable), ShadowToast.getTextOfLatestToast())
    }
}
