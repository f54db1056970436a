/*
 * Runs OptiVideoEditor's commands on short clips made by Host.clip in a temporary folder, then
 * checks the output files with Host.seconds and Host.probe. Several clip names hold spaces, and
 * the text holds quotes, a percent sign, a semicolon and brackets, so the commands must carry such
 * characters through.
 */
package com.bravevel.video.ffmpeg

import com.bravevel.video.host.Host
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.Position
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptiVideoEditorTest {
    @get:Rule
    val dir = TemporaryFolder()

    private val editor = OptiVideoEditor.with(RuntimeEnvironment.getApplication())

    @Test
    fun trimGivesTheAskedDuration() {
        val clip = Host.clip(dir.newFile("clip 1.mp4"), 5.0)
        val out = File(dir.root, "trim.mp4")
        assertEquals(true, Host.edit(editor.trimVideo("00:00:01", "00:00:02", out, clip.path), out))
        // Trimming with 00:00:01 and 00:00:02 is expected to give 2 seconds of the 5-second clip,
        // within 0.1 s, so the second time is taken as a length, not an end.
        assertEquals(2.0, Host.seconds(out), 0.1)
    }

    @Test
    fun canvasStretchesTheHeightOfAClipWhosePathHasASpace() {
        val clip = Host.clip(dir.newFile("clip 2.mp4"), 1.0, 320, 180)
        val out = File(dir.root, "canvas.mp4")
        assertEquals(true, Host.edit(editor.canvasVideo(clip.path, out), out))
        // A 320x180 clip is expected to come out 320x320.
        assertEquals("320" to "320", Host.probe(out)["width"] to Host.probe(out)["height"])
    }

    @Test
    fun mergeOfTwoClipsWithATextAndFadesLastsTheirSum() {
        val font = File("src/main/res/font/roboto_regular.ttf").absolutePath
        val text = DecorationText(id = 1, text = "Hi, it's 100% \"me\"; [ok]", fontPath = font, colorCode = "#FF0000",
            position = Position().apply { strX = "10"; strY = "20" })
        val first = Gallery(Host.clip(dir.newFile("a b.mp4"), 2.0).path, GalleryType.VIDEOS, listText = arrayListOf(text))
        val second = Gallery(Host.clip(dir.newFile("c.mp4"), 3.0, 640, 360).path, GalleryType.VIDEOS,
            transactionType = TransactionType.FADE_OUT)
        val project = ProjectVideo(arrayListOf(first, second), setting = SettingProject())
        val out = File(dir.root, "merged.mp4")

        assertEquals(true, Host.edit(editor.mergeVideos(project, out), out))
        // The text and the fade must not change the length: 2 s plus 3 s gives 5 s, within 0.15 s.
        assertEquals(5.0, Host.seconds(out), 0.15)
        assertTrue(Host.probe(out).containsKey("audio"))
    }

    @Test
    fun aFailingCommandReportsFailureAndLeavesNoFile() {
        val out = File(dir.root, "none.mp4")
        // A missing input must make edit report false and leave no output file behind.
        assertEquals(false, Host.edit(editor.trimVideo("00:00:01", "00:00:02", out, "/no/such/clip.mp4"), out))
        assertTrue(!out.exists())
    }
}
