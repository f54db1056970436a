/*
 * Drives the clip editor as a user would, under Robolectric, with real ffmpeg files in and out.
 * Most tests open a tool through openTool, act on it with clicks, seek-bar values and synthetic
 * touches, then save through savedClip. They check both the Gallery the editor returns and the
 * output file's length, size, loudness, luma or pixels, read through Host. The order is always
 * start and settle, act, save, then read the result intent; pause sits between steps so the app's
 * delayed posts and progress dialogs finish first. Host.Rule gives each test a fresh database and
 * closes the activities it started, and the temporary folder holds every clip.
 */
package com.bravevel.video.view.detail_video

import android.app.ProgressDialog
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.ffmpeg.OptiVideoEditor
import com.bravevel.video.host.Screen
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Position
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.view.custom.BravevelHorizontalScrollView
import com.bravevel.video.view.custom.RangeSlider
import com.bravevel.video.view.custom.SaveOptionDialog
import com.bravevel.video.view.custom.SplitVideoView
import com.bravevel.video.view.editor.EditorVideoActivity
import com.bravevel.video.view.editor.adapter.SlideEditorAdapter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.theartofdev.edmodo.cropper.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClipToolsTest {
    /**
     * Holds the generated clips, pictures and exports; JUnit deletes it after each test.
     */
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Clears the app's static database and view-model factory before each test, and tells
     * Robolectric's MediaPlayer how long each real file lasts. After each test it destroys every
     * activity Host.start opened.
     */
    @get:Rule
    val host = Host.Rule()

    /**
     * The clip editor under test. openTool, pickPicture, recreate and some tests reassign it, and
     * top, toolOpen, playerOf and savedClip all read it.
     */
    private lateinit var clipEditor: DetailVideoActivity

    /** Opens the clip editor on a clip and the given tool, as a user does after a moment's look. */
    private fun openTool(tool: Int, clip: File = Host.clip(dir.newFile("clip.mp4"), 5.0, 640, 360), type: GalleryType = GalleryType.VIDEOS,
                         gallery: Gallery = Gallery(clip.path, type, id = 3)) {
        // The Gallery under the "GALLERY" extra is the clip the editor opens; id 3 is the default
        // that every caller passes.
        clipEditor = Host.start(DetailVideoActivity::class.java, Intent().putExtra("GALLERY", gallery))
        Host.view<View>(clipEditor, tool)
        pause(1000)
        clipEditor.findViewById<View>(tool).performClick()
        // The tool's button is gone once the tool's screen has taken the editor's place, so this
        // wait shows that the tool is open.
        Host.waitUntil { clipEditor.findViewById<View?>(tool) == null }
        pause(1000)
    }

    /** Lets time pass as between a user's taps: the screen finishes loading and settles first. */
    private fun pause(ms: Long = 700) {
        // The safe cast yields null when the latest dialog is missing or is not a ProgressDialog,
        // so `!= true` also lets those cases pass.
        Host.waitUntil { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true }
        // Robolectric's uptime clock moves forward as Host.waitUntil idles the main looper in 20
        // ms steps. Waiting on it lets ms of the app's time pass, so its delayed posts come due.
        val end = SystemClock.uptimeMillis() + ms
        Host.waitUntil { SystemClock.uptimeMillis() >= end }
    }

    /** Saves in the clip editor once the tool has returned to it; the edited clip is its result. */
    private fun savedClip(saveButton: Int = R.id.ivSaveDetail): Gallery {
        val save = Host.view<ImageView>(clipEditor, saveButton)
        pause(1000)
        save.performClick()
        // Saving finishes the editor with result code 124. Checking the code first makes a
        // cancelled or different result fail here, rather than at the cast below.
        Host.waitUntil { clipEditor.isFinishing }
        assertEquals(124, shadowOf(clipEditor).resultCode)
        return shadowOf(clipEditor).resultIntent.getSerializableExtra("GALLERY") as Gallery
    }

    /**
     * All events share one down and event time and sit at the view's vertical middle, with only x
     * changing. They go straight to the view, so x is in the view's own coordinates.
     */
    private fun touch(view: View, vararg points: Pair<Int, Float>) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in points) view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.height / 2f, 0))
    }

    /** Two fingers put down spacing apart, spread to the new spacing over two moves, and lifted. */
    private fun pinch(view: View, from: Float, to: Float) {
        // Pointer 0 sits at x = 10 and pointer 1 at 10 + spacing. Going from 100 to 150 moves the
        // fingers from 10/110 to 10/160, a spread ratio of 1.5.
        val t = SystemClock.uptimeMillis()
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, spacing: Float, count: Int = 2) = MotionEvent.obtain(t, t, action, count, ids,
            Array(2) { MotionEvent.PointerCoords().apply { x = 10 + it * spacing; y = 10f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // ACTION_DOWN carries a count of 1, so only pointer 0 is down at first. The next line adds
        // pointer 1 by putting its index 1 into the action's pointer-index bits.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        repeat(2) { view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to)) }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
    }

    @Test
    fun trimCutsTheClipToThePinsSpan() {
        openTool(R.id.llTrim)
        val slider = clipEditor.findViewById<RangeSlider>(R.id.rangeSlider)
        // 12 dp in pixels is taken as the slider's inset at each end; the usable track lies
        // between the two insets.
        val r = 12 * slider.resources.displayMetrics.density
        // Maps a percent onto the track. At density 2 (r = 24) on a 1048 px slider, x(20) = 24 +
        // 20·1000/100 + 0.5 = 224.5.
        fun x(percent: Int) = r + percent * (slider.width - 2 * r) / 100 + 0.5f
        // The left pin is dragged from 0 % to 20 %, then the right pin from 100 % to 60 %, leaving
        // 40 % of the clip.
        touch(slider, MotionEvent.ACTION_DOWN to x(0), MotionEvent.ACTION_MOVE to x(20), MotionEvent.ACTION_UP to x(20))
        touch(slider, MotionEvent.ACTION_DOWN to x(100), MotionEvent.ACTION_MOVE to x(60), MotionEvent.ACTION_UP to x(60))
        clipEditor.findViewById<ImageView>(R.id.icTrim).performClick()
        // 40 % of the 5 s clip is 2 s; 0.15 s of tolerance allows for keyframe and encoding
        // rounding.
        assertEquals(2.0, Host.seconds(File(savedClip().filePath)), 0.15)
    }

    @Test
    fun aChosenCanvasBecomesTheClipsAndTheProjectsCanvas() {
        openTool(R.id.llCanvas)
        // ll11 picks the square canvas and icTick confirms it; the saved Gallery must then carry
        // C11.
        clipEditor.findViewById<LinearLayout>(R.id.ll11).performClick()
        pause()
        clipEditor.findViewById<ImageView>(R.id.icTick).performClick()
        val edited = savedClip()
        assertEquals(CanvasVideo.C11, edited.setting.canvas)

        // The editor's export needs the media store and the storage permissions, which
        // Host.mediaStore provides over a fresh folder.
        Host.mediaStore(dir.newFolder("media"))
        // A new Gallery over the edited file with a default SettingProject. The project only gets
        // the canvas from the Gallery the clip editor hands back below.
        val project = ProjectVideo(arrayListOf(Gallery(edited.filePath, GalleryType.VIDEOS, id = 3)), setting = SettingProject()).also { it.id = 1 }
        val editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        val slides = Host.view<RecyclerView>(editor, R.id.rvSlide)
        // The position-0 holder is awaited before each of the two taps. Afterwards the editor must
        // have started an activity for a result, or the next line fails on null.
        repeat(2) {
            Host.waitUntil { slides.findViewHolderForAdapterPosition(0) != null }
            slides.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        // Answers that request as the clip editor would, with code 124 and the edited Gallery.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, 124, Intent().putExtra("GALLERY", edited))
        Host.waitUntil { editor.findViewById<View>(R.id.frPlayerContainer).visibility == View.VISIBLE }
        editor.findViewById<ImageView>(R.id.icSave).performClick()
        // Saves through the save-option dialog; Host.dialog takes the last SaveOptionDialog shown.
        Host.dialog<SaveOptionDialog>().findViewById<TextView>(R.id.tvSaveVideo).performClick()
        val saved = editor.getString(R.string.successfully_saved)
        Host.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(saved) == true }
        // The toast is successfully_saved followed directly by the output path, so removing the
        // prefix leaves the file to probe.
        val export = Host.probe(File(ShadowToast.getTextOfLatestToast().toString().removePrefix(saved)))
        // A square canvas must give a square export, whatever the 320×240 source's shape.
        assertEquals(export["width"], export["height"])

        // llMedia asks for more media for a result; the line after next answers it with code 123
        // and one 1 s clip under "LIST_ADD_MORE".
        editor.findViewById<LinearLayout>(R.id.llMedia).performClick()
        val picked = arrayListOf(Gallery(Host.clip(dir.newFile("picked.mp4"), 1.0).path, GalleryType.VIDEOS, id = 9))
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, 123, Intent().putExtra("LIST_ADD_MORE", picked))
        // The wait is for three list items. The filter below keeps only the VIDEOS entries, so any
        // other item in the list is ignored.
        Host.waitUntil { slides.adapter?.itemCount == 3 }
        // Both video entries must read C11, so the newly picked clip also takes the project's
        // square canvas.
        assertEquals(listOf(CanvasVideo.C11, CanvasVideo.C11), (slides.adapter as SlideEditorAdapter).listGallery.filter { it.type == GalleryType.VIDEOS }.map { it.setting.canvas })
    }

    @Test
    fun volumeMakesTheSoundQuieterOrMutesIt() {
        val clip = Host.clip(dir.newFile("clip.mp4"), 3.0)
        // Measured from 0.5 s to 2.5 s, which keeps the fade-in and cut-off at the clip's edges
        // out of the mean.
        val before = Host.loudness(clip, 0.5, 2.5)
        openTool(R.id.llAudio, clip)
        // Set from code rather than by touch; the editor must still pick the value up, and it is
        // stored as volumeVideo = 25f.
        clipEditor.findViewById<SeekBar>(R.id.seekBarVolume).progress = 25
        pause()
        clipEditor.findViewById<ImageView>(R.id.icTick).performClick()
        val quieter = savedClip()
        assertEquals(25f, quieter.volumeVideo)
        // Taking 25 as a quarter of the amplitude gives 20·log10(0.25) ≈ −12.04 dB, which the 1 dB
        // tolerance covers.
        assertEquals(before - 12.0, Host.loudness(File(quieter.filePath), 0.5, 2.5), 1.0)

        // Opens the original clip again, not the quieter one, so muting is measured from full
        // volume.
        openTool(R.id.llAudio, clip)
        clipEditor.findViewById<LinearLayout>(R.id.llMute).performClick()
        pause()
        clipEditor.findViewById<ImageView>(R.id.icTick).performClick()
        // A silent track can read as "-inf", which Host.loudness turns into negative infinity;
        // that is also below −80.
        assertTrue(Host.loudness(File(savedClip().filePath), 0.5, 2.5) < -80)
    }

    private fun slide(bar: SeekBar, progress: Int) {
        // Puts progress onto the track between the paddings. With max 400, paddings of 16 and a
        // width of 532, progress 200 lands at 16 + 0.5·500 = 266.
        val x = bar.paddingLeft + progress.toFloat() / bar.max * (bar.width - bar.paddingLeft - bar.paddingRight)
        // A down and an up at the same x make a tap, which moves the bar as a user's touch would
        // rather than through the progress setter.
        touch(bar, MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_UP to x)
    }

    @Test
    fun transformCropsToTheWindowZoomsAndFlips() {
        val clip = Host.clip(dir.newFile("clip.mp4"), 2.0, 640, 360)
        openTool(R.id.llTransform, clip)
        clipEditor.findViewById<LinearLayout>(R.id.llCrop).performClick()
        val window = clipEditor.findViewById<CropImageView>(R.id.cropFrame)
        Host.waitUntil { window.drawable != null && window.width > 0 }
        // The factor that fits the 640×360 picture into the crop view. On a 1080×1200 view,
        // min(1.6875, 3.33) = 1.6875.
        val scale = minOf(window.width / 640f, window.height / 360f)
        // The x of the picture's right edge when it is centred; in that example, (1080 + 1080)/2 =
        // 1080.
        val right = (window.width + 640 * scale) / 2
        // The touch starts on the picture's right edge, where the crop window's right side is
        // expected to sit. Dragging it left by half the picture (540 px there) leaves the left 320
        // video pixels.
        touch(window, MotionEvent.ACTION_DOWN to right, MotionEvent.ACTION_MOVE to right - 320 * scale, MotionEvent.ACTION_UP to right - 320 * scale)
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSave).performClick()
        val cropped = File(savedClip().filePath)
        // The crop keeps the full height and half the width.
        assertEquals("320" to "360", Host.probe(cropped)["width"] to Host.probe(cropped)["height"])

        openTool(R.id.llTransform, clip)
        clipEditor.findViewById<LinearLayout>(R.id.llZoomOut).performClick()
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSave).performClick()
        val zoomed = Host.probe(File(savedClip().filePath)).let { it["width"]!!.toInt() to it["height"]!!.toInt() }
        // Zooming out must shrink both sides while keeping the 16:9 shape, within 0.05.
        assertTrue("$zoomed", zoomed.first < 640 && zoomed.second < 360)
        assertEquals(640.0 / 360, zoomed.first.toDouble() / zoomed.second, 0.05)

        openTool(R.id.llTransform, clip)
        // Five zoom-ins go past what the tool accepts, so saving is refused with a toast.
        repeat(5) { clipEditor.findViewById<LinearLayout>(R.id.llZoomIn).performClick() }
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSave).performClick()
        pause()
        assertEquals("Wrong input zoom!", ShadowToast.getTextOfLatestToast())
        clipEditor.findViewById<ImageView>(R.id.icBack).performClick()
        // After back, saving the clip editor returns the untouched source path, so the refused
        // zoom wrote nothing.
        assertEquals(clip.path, savedClip().filePath)

        openTool(R.id.llTransform, clip)
        clipEditor.findViewById<LinearLayout>(R.id.llFlip).performClick()
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSave).performClick()
        val flipped = File(savedClip().filePath)
        // Against a mirrored source the flipped clip is close, above 30 dB. The testsrc pattern is
        // not symmetric, so against the unmirrored source it is far apart, below 20 dB.
        assertTrue(Host.psnr(flipped, clip, "hflip") > 30)
        assertTrue(Host.psnr(flipped, clip) < 20)
    }

    @Test
    fun adjustMakesThePictureBrighter() {
        val clip = Host.clip(dir.newFile("clip.mp4"), 2.0)
        openTool(R.id.llAdjust, clip)
        // A tap near the brightness bar's 200 mark; the stored brightness must come out as exactly
        // 200.
        slide(clipEditor.findViewById(R.id.seekBarBrightness), 200)
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSaveAdjust).performClick()
        val adjusted = savedClip()
        // The average luma at 0.5 s must rise by more than 20 of 255.
        assertTrue(Host.luma(File(adjusted.filePath), 0.5) > Host.luma(clip, 0.5) + 20)
        // Contrast, saturation and hue were never moved, so the 128 asserted for each is the value
        // an untouched bar gives.
        assertEquals(listOf(200, 128, 128, 128), adjusted.adjust.let { listOf(it.brightness, it.contrast, it.saturation, it.hue) })

        // A clip gone from the device before the tool opens: the wait ends with a message.
        val gone = clip.copyTo(File(dir.root, "gone.mp4"))
        // Started directly so the file can be removed after the screen has loaded but before the
        // tool is tapped.
        clipEditor = Host.start(DetailVideoActivity::class.java, Intent().putExtra("GALLERY", Gallery(gone.path, GalleryType.VIDEOS, id = 3)))
        pause(1000)
        gone.delete()
        // Counting toasts first makes the wait below need a new one, not one left from earlier.
        val toasts = ShadowToast.shownToastCount()
        clipEditor.findViewById<View>(R.id.llAdjust).performClick()
        Host.waitUntil(10_000) { ShadowToast.shownToastCount() > toasts }
        // The wait must not leave a progress dialog showing.
        assertTrue((ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true)
    }

    @Test
    fun textsAreStyledUndoneRedoneMovedAndSavedAndAnUndraggedOneExports() {
        openTool(R.id.llTextBox)
        val box = clipEditor.findViewById<EditText>(R.id.etAddMoreText)
        // Types the text, taps add and lets the new text view settle before the next step.
        fun add(text: String) {
            box.setText(text)
            clipEditor.findViewById<Button>(R.id.btnAddText).performClick()
            pause()
        }
        add("Hi, it's 100%")
        // Style 1, size 30, colour position 2 and opacity 50 are checked again on the saved text
        // below.
        Host.view<RecyclerView>(clipEditor, R.id.rvTextStyle).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        clipEditor.findViewById<SeekBar>(R.id.seekBarTextSize).progress = 30
        clipEditor.findViewById<TextView>(R.id.tvTabColor).performClick()
        pause()
        val colors = Host.view<RecyclerView>(clipEditor, R.id.rvColorPicker)
        // Tapping colour 3 and then colour 2 tests that the selection moves rather than adds.
        colors.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        pause()
        colors.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        clipEditor.findViewById<SeekBar>(R.id.seekBarOpacity).progress = 50
        pause()
        // Among the bound swatches, only the one at adapter position 2 may have a background.
        assertEquals(listOf(2), (0 until colors.childCount).filter { colors.getChildAt(it).background != null }.map { colors.getChildAdapterPosition(colors.getChildAt(it)) })
        val layer = clipEditor.findViewById<View>(R.id.rlContainer)
        // The text's place in the layer; a positive x and y show that it was laid out away from
        // the corner.
        val place = Screen.findText(layer, "Hi, it's 100%")!!.let { it.x to it.y }
        assertTrue("$place", place.first > 0 && place.second > 0)

        // Undo must remove the text from what is shown, and redo must show it again.
        clipEditor.findViewById<ImageView>(R.id.icUndo).performClick()
        assertEquals(listOf<String>(), Screen.texts(layer))
        clipEditor.findViewById<ImageView>(R.id.icRedo).performClick()
        assertEquals(listOf("Hi, it's 100%"), Screen.texts(layer))
        pause()
        val redone = Screen.findText(layer, "Hi, it's 100%")!!
        // Redo must restore the text where it was placed, to within 1 px, not at a default spot.
        assertEquals(place.first, redone.x, 1f)
        assertEquals(place.second, redone.y, 1f)

        add("Moved")
        val moved = Screen.findText(layer, "Moved")!!
        val start = moved.x
        // The touch is in the text view's own coordinates; a 50 px drag from 10 to 60 must move
        // its x by 50.
        touch(moved, MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)
        pause()
        assertEquals(start + 50, moved.x, 1f)

        clipEditor.findViewById<ImageView>(R.id.icSave).performClick()
        val clip = savedClip()
        // Sorted by text length and then reversed, "Hi, it's 100%" (13 characters) comes before
        // "Moved" (5), giving styled and then dragged.
        val (styled, dragged) = clip.listText!!.sortedBy { it.text!!.length }.reversed()
        assertEquals(listOf(1, 30f, "#F44336", 50), listOf(styled.typeFace, styled.textSize, styled.colorCode, styled.opacity))
        assertTrue(File(styled.fontPath!!).isFile)
        // The dragged text's saved left must lie right of the one that was never dragged.
        assertTrue(dragged.position!!.left > styled.position!!.left)

        val out = File(dir.root, "export.mp4")
        // Exports the saved clip with both texts through the app's editor. One text holds an
        // apostrophe and a percent sign, and the export must still succeed.
        assertTrue(Host.edit(OptiVideoEditor.with(clipEditor).mergeVideos(ProjectVideo(arrayListOf(clip), setting = SettingProject()), out), out))

        // A colour given to a saved text, then left by back, is not kept.
        openTool(R.id.llTextBox, File(clip.filePath), gallery = clip)
        Host.waitUntil { Screen.findText(clipEditor.findViewById(R.id.rlContainer), "Hi, it's 100%") != null }
        // A tap at x = 5 selects the text before the colour tab is opened.
        touch(Screen.findText(clipEditor.findViewById(R.id.rlContainer), "Hi, it's 100%")!!, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        clipEditor.findViewById<TextView>(R.id.tvTabColor).performClick()
        pause()
        Host.view<RecyclerView>(clipEditor, R.id.rvColorPicker).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        clipEditor.findViewById<ImageView>(R.id.icBack).performClick()
        // Back leaves the tool without keeping the colour at position 0, so the first colour
        // stays.
        assertEquals("#F44336", savedClip().listText!!.single { it.text == "Hi, it's 100%" }.colorCode)
    }

    @Test
    fun splitCutsAtTheCentreLineIntoPiecesOfTheirSpans() {
        // Collects every MediaPlayer made after the listener is set below, so the players made
        // while the tool opened are not counted.
        val players = ArrayList<ShadowMediaPlayer>()
        openTool(R.id.llSplit, Host.clip(dir.newFile("clip.mp4"), 6.0))
        val split = clipEditor.findViewById<SplitVideoView>(R.id.splitVideoView)
        // The progress bar goes away once the strip has been built.
        Host.waitUntil { split.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // Undo starts disabled, before any cut is made.
        assertEquals(false, clipEditor.findViewById<ImageView>(R.id.icUndo).isEnabled)
        val strip = split.findViewById<BravevelHorizontalScrollView>(R.id.scrollFrame)
        // The strip's width per second of clip, so scrolling to t·perSecond puts time t under the
        // centre line.
        val perSecond = split.resources.getDimensionPixelSize(R.dimen.width_layout_split)
        val pieces = split.findViewById<RecyclerView>(R.id.rvSplitVideo)
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // A cut left of an earlier one, then one right of both: each cuts the segment under the line.
        for (cut in listOf(4.0, 1.5, 5.0)) {
            // Cuts at 4 s, 1.5 s and 5 s leave the pieces 0–1.5, 1.5–4, 4–5 and 5–6.
            strip.scrollTo((cut * perSecond).toInt(), 0)
            pause()
            split.findViewById<ImageView>(R.id.icTrimming).performClick()
            pause()
        }
        // Puts a time under the line and taps the list's last item, which must add one entry, the
        // piece under the line.
        fun take(second: Double) {
            strip.scrollTo((second * perSecond).toInt(), 0)
            pause()
            val add = pieces.adapter!!.itemCount - 1
            Host.waitUntil { pieces.findViewHolderForAdapterPosition(add) != null }
            pieces.findViewHolderForAdapterPosition(add)!!.itemView.performClick()
            // The count was add + 1; one new piece makes it add + 2.
            Host.waitUntil { pieces.adapter!!.itemCount == add + 2 }
        }
        // Two pieces taken and removed again, the second from the place the first removal moved it to.
        take(1.0)
        take(3.0)
        // Taking pieces at 1 s and 3 s adds 0–1.5 and 1.5–4. Removing position 0 twice also
        // removes the second, once the first removal has moved it to position 0.
        repeat(2) {
            val count = pieces.adapter!!.itemCount
            Host.waitUntil { pieces.findViewHolderForAdapterPosition(0) != null }
            pieces.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imgRemove).performClick()
            Host.waitUntil { pieces.adapter!!.itemCount == count - 1 }
            pause()
        }
        // These give 0–1.5 (1.5 s), 1.5–4 (2.5 s) and 4–5 (1 s).
        for (second in listOf(1.0, 3.0, 4.5)) take(second)
        // Each cut's sound lets its player go once it has played.
        assertEquals(3, players.size)
        // State END means each of the three cuts' players has been released.
        assertTrue(players.all { it.state == ShadowMediaPlayer.State.END })
        clipEditor.findViewById<ImageView>(R.id.ivSaveSplit).performClick()
        Host.waitUntil { clipEditor.isFinishing }
        assertEquals(128, shadowOf(clipEditor).resultCode)
        val result = shadowOf(clipEditor).resultIntent.getSerializableExtra("GALLERY_LIST_SPLIT") as ArrayList<*>
        val lengths = result.map { Host.seconds(File((it as Gallery).filePath)) }.sorted()
        // Lengths are rounded to the nearest half second: 1.47 becomes round(2.94)/2 = 1.5.
        // Sorted, they are the 1, 1.5 and 2.5 s taken above.
        assertEquals(listOf(1.0, 1.5, 2.5), lengths.map { Math.round(it * 2) / 2.0 })
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    fun aLongClipsStripAndPlayerFollowEachOtherToItsEnd() {
        // 150 s on a sharp screen's strip: its times and pixels multiply past what an Int holds.
        openTool(R.id.llSplit, Host.clip(dir.newFile("long.mp4"), 150.0, 32, 24))
        val split = clipEditor.findViewById<SplitVideoView>(R.id.splitVideoView)
        Host.waitUntil { split.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val strip = split.findViewById<BravevelHorizontalScrollView>(R.id.scrollFrame)
        val perSecond = split.resources.getDimensionPixelSize(R.dimen.width_layout_split)
        // The split tool's player; the assertion below fails on null if that view holds no player.
        val player = playerOf(R.id.playerViewSplitVideo)!!
        strip.scrollTo(120 * perSecond, 0)
        pause()
        // Scrolling the strip to 120 s must seek the player there, within 1 s.
        assertEquals(120_000.0, player.currentPosition.toDouble(), 1_000.0)
        val bar = top().findViewById<View>(R.id.csPlayerControlView).findViewById<DefaultTimeBar>(R.id.exo_progress)
        // A tap at 90 % of the 150 s time bar seeks to about 135 s.
        touch(bar, MotionEvent.ACTION_DOWN to bar.width * 0.9f, MotionEvent.ACTION_UP to bar.width * 0.9f)
        pause()
        assertTrue(player.currentPosition > 120_000)
        // The strip must follow the player, with its scroll at position·perSecond/1000 within one
        // second's width. The sum is done in Long and Double, so the test itself does not
        // overflow.
        assertEquals(player.currentPosition * perSecond / 1000.0, strip.scrollX.toDouble(), perSecond.toDouble())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureIsPlacedMovedAndBurnedInAtItsPlaceOnClipsOfTheCanvasShapeOrAnother() {
        // Covers a 16:9 clip and a 4:3 clip, matching or not matching the canvas the picture was
        // placed on.
        for ((width, height) in listOf(640 to 360, 480 to 360)) {
            val clip = Host.clip(dir.newFile("clip$width.mp4"), 2.0, width, height)
            val layer = pickPicture(Gallery(clip.path, GalleryType.VIDEOS, id = 3))
            // The layer's only child is the picture that pickPicture added.
            val image = layer.getChildAt(0)
            pinchesScaleBySpread(image)
            // Drags the picture 40 px right, which must leave its x above 30.
            touch(image, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 45f, MotionEvent.ACTION_UP to 45f)
            pause()
            assertTrue(image.x > 30)
            // Where the picture shows, in the video's pixels: from the player's own corner.
            val player = clipEditor.findViewById<View>(R.id.playerViewDetailVideo)
            // Converts a layout x into a video pixel, measured from the player's left edge across
            // its width. For example, 100 px into a 540 px player on a 640-wide clip gives 118.
            fun videoX(x: Float) = ((x - player.left) / player.width * width).toInt()
            val centreY = ((image.y + image.height / 2f - player.top) / player.height * height).toInt()

            val saved = File(savedClip().filePath)
            // Samples 8 px inside the picture's left and right edges on its centre row; both must
            // show the red picture.
            for (x in listOf(videoX(image.x) + 8, videoX(image.x + image.width) - 8)) {
                val (r, g, b) = Host.pixel(saved, 0.5, x, centreY)
                assertTrue("picture at its place on $width x $height at $x: $r $g $b", r > 200 && g < 60 && b < 60)
            }
            // A pixel near the top-right corner must equal the source's pixel, so nothing was
            // drawn outside the picture.
            assertEquals(Host.pixel(clip, 0.5, width - 10, 10), Host.pixel(saved, 0.5, width - 10, 10))
        }
    }

    /** A pinch spread from 100 to 150 px makes the picture half as large again, and one back makes it as it was. */
    private fun pinchesScaleBySpread(image: View) {
        // From 100 px to 150 px is a spread of 1.5, and from 150 px back to 100 px returns it to
        // 1.
        pinch(image, 100f, 150f)
        assertEquals(1.5f, image.scaleX, 0.01f)
        pinch(image, 150f, 100f)
        assertEquals(1f, image.scaleX, 0.01f)
    }

    /** Opens the clip editor on the clip and picks a red picture for it, as the gallery answers; gives the layer showing it. */
    private fun pickPicture(clip: Gallery): RelativeLayout {
        val picture = Host.picture(File(dir.root, "red.png"), 160, 120, "red")
        clipEditor = Host.start(DetailVideoActivity::class.java, Intent().putExtra("GALLERY", clip))
        pause(1000)
        clipEditor.findViewById<View>(R.id.llImage).performClick()
        val pick = shadowOf(clipEditor).nextStartedActivityForResult
        // Answers the picture request with code 125 and the red PNG as an IMAGES Gallery.
        shadowOf(clipEditor).receiveResult(pick.intent, 125, Intent().putExtra("GALLERY", Gallery(picture.path, GalleryType.IMAGES)))
        val layer = clipEditor.findViewById<RelativeLayout>(R.id.rlContainerDetail)
        // The picture shows once the layer holds exactly one child.
        Host.waitUntil { layer.childCount == 1 }
        pause()
        return layer
    }

    /** A blank title clip as the editor makes it: a still black picture, 4 s, with no sound. */
    private fun blank(): File {
        val still = Host.picture(dir.newFile("blank.png"), 1280, 720, "black")
        // Loops the still picture for 4 s into H.264 with no sound track.
        return dir.newFile("blank.mp4").also { Host.ffmpeg("-loop", "1", "-i", still.path, "-t", "4", "-c:v", "libx264", "-pix_fmt", "yuv420p", it.path) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBlanksDurationIsRemadeAndZeroIsRefusedWhileCloseKeepsIt() {
        val blank = blank()
        openTool(R.id.llEditDuration, blank, GalleryType.BLANK)
        val duration = clipEditor.findViewById<SeekBar>(R.id.seekBarDurationBlank)
        // A duration of 0 must be refused with a toast, and nothing is saved.
        duration.progress = 0
        clipEditor.findViewById<ImageView>(R.id.icSaveEditDurationBlank).performClick()
        assertEquals(clipEditor.getString(R.string.time_must_than_0), ShadowToast.getTextOfLatestToast())
        duration.progress = 7
        pause()
        clipEditor.findViewById<ImageView>(R.id.icSaveEditDurationBlank).performClick()
        // A blank saves through imgSave, not the video save button; its new length must be 7 s
        // within 0.1 s.
        assertEquals(7.0, Host.seconds(File(savedClip(R.id.imgSave).filePath)), 0.1)

        // A blank gone from the device by the time it is saved: the wait ends with a message.
        val gone = blank.copyTo(File(dir.root, "gone.mp4"))
        openTool(R.id.llEditDuration, gone, GalleryType.BLANK)
        clipEditor.findViewById<SeekBar>(R.id.seekBarDurationBlank).progress = 5
        // Removed after the duration is chosen, so the failure comes during the save itself.
        gone.delete()
        val toasts = ShadowToast.shownToastCount()
        clipEditor.findViewById<ImageView>(R.id.icSaveEditDurationBlank).performClick()
        Host.waitUntil(10_000) { ShadowToast.shownToastCount() > toasts }
        assertTrue((ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true)

        openTool(R.id.llEditDuration, blank, GalleryType.BLANK)
        // Closing the duration tool and then the clip editor must end with RESULT_CANCELED.
        clipEditor.findViewById<ImageView>(R.id.icCloseEditDuration).performClick()
        Host.view<ImageView>(clipEditor, R.id.icClose).performClick()
        assertTrue(clipEditor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clipEditor).resultCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureOnABlankShowsInItsFrame() {
        val layer = pickPicture(Gallery(blank().path, GalleryType.BLANK, id = 3))
        val image = layer.getChildAt(0)
        pinchesScaleBySpread(image)
        // Maps the picture's centre from the layer onto the 1280×720 frame; a centre at 270 px in
        // a 540 px layer gives 640.
        val centreX = (image.x + image.width / 2f) / layer.width * 1280
        val centreY = (image.y + image.height / 2f) / layer.height * 720
        val saved = File(savedClip(R.id.imgSave).filePath)
        val (r, g, b) = Host.pixel(saved, 1.0, centreX.toInt(), centreY.toInt())
        assertTrue("picture at its place: $r $g $b", r > 200 && g < 60 && b < 60)
        // Dividing by 20 turns 0..19 into 0, so each channel near the bottom-right corner must
        // stay almost black.
        assertEquals(listOf(0, 0, 0), Host.pixel(saved, 1.0, 1270, 710).map { it / 20 })
    }

    /** The screen's topmost part: the open tool, or the clip editor itself. */
    private fun top() = clipEditor.supportFragmentManager.findFragmentById(R.id.frDetailVideo)!!.requireView()

    /**
     * A tool is open when frDetailVideo holds something other than the clip editor's own fragment,
     * and that fragment has a view.
     */
    private fun toolOpen() = clipEditor.supportFragmentManager.findFragmentById(R.id.frDetailVideo).let { it !is DetailVideoFragment && it?.view != null }

    /**
     * The player of a PlayerView or a PlayerControlView in the top screen; null for any other view
     * or when the id is missing.
     */
    private fun playerOf(id: Int) = when (val view = top().findViewById<View>(id)) {
        is PlayerView -> view.player
        is PlayerControlView -> view.player
        else -> null
    }

    /**
     * A duration other than TIME_UNSET means the player has read its media.
     */
    private fun loaded(player: Int) = toolOpen() && (playerOf(player)?.duration ?: C.TIME_UNSET) != C.TIME_UNSET

    /** The shown clip's canvas is set, as a screen does once its video is prepared. */
    private fun canvasSet() = top().findViewById<View>(R.id.rlContainer).layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT

    @Test
    fun closingAScreenRightAfterItsClipLoadsKeepsTheAppRunning() {
        val clip = Host.clip(dir.newFile("clip.mp4"), 2.0)
        // Driven by hand below to run the app's delayed posts after an activity has closed.
        val looper = shadowOf(Looper.getMainLooper())
        /** Opens the clip editor on a clip with a text, and the tool if one is given; once loaded, the clip editor is closed and a second passes. */
        fun closeOnceLoaded(tool: Int?, type: GalleryType = GalleryType.VIDEOS, loaded: () -> Boolean) {
            // A text on the clip makes each screen lay out and redraw a text layer as well.
            val text = DecorationText(id = 5, text = "Hi", colorCode = "#FFFFFF", position = Position().apply { left = 0.1f; top = 0.1f })
            clipEditor = Host.start(DetailVideoActivity::class.java, Intent().putExtra("GALLERY", Gallery(clip.path, type, id = 3, listText = arrayListOf(text))))
            if (tool != null) {
                // The closed screens' progress is left on them, so only the clock is waited on.
                val settled = SystemClock.uptimeMillis() + 1000
                Host.waitUntil { SystemClock.uptimeMillis() >= settled }
                clipEditor.findViewById<View>(tool).performClick()
            }
            // Up to 30 s for the loaded condition, then the editor is closed at once.
            Host.waitUntil(30_000, loaded)
            Host.close(clipEditor)
            // Runs the closed screen's delayed work for one second. Any exception it throws
            // reaches the test and fails it.
            looper.idleFor(Duration.ofSeconds(1))
        }
        // With no tool, both a video and a blank are closed as soon as their canvas is set.
        for (type in listOf(GalleryType.VIDEOS, GalleryType.BLANK)) closeOnceLoaded(null, type) { canvasSet() }
        for (tool in listOf(R.id.llCanvas, R.id.llTextBox)) closeOnceLoaded(tool) { toolOpen() && canvasSet() }
        // The adjust, split and sound tools count as loaded once their player knows the clip's
        // duration.
        closeOnceLoaded(R.id.llAdjust) { loaded(R.id.csPlayerControlView) }
        closeOnceLoaded(R.id.llSplit) { loaded(R.id.playerViewSplitVideo) }
        // The sound screen redraws its texts half a second after its own first half-second wait.
        closeOnceLoaded(R.id.llAudio) { loaded(R.id.playerViewVolume).also { if (it) looper.idleFor(Duration.ofMillis(500)) } }
    }

    @Test
    fun toolsBuildTheirPlayerAgainWhenTheAppComesBack() {
        // For each tool, leaving the app and coming back must put a new player in the same view.
        val clip = Host.clip(dir.newFile("clip.mp4"), 2.0)
        for ((tool, player) in listOf(R.id.llAdjust to R.id.csPlayerControlView, R.id.llSplit to R.id.playerViewSplitVideo,
                R.id.llAudio to R.id.playerViewVolume, R.id.llEditDuration to R.id.playerViewEditDuration)) {
            openTool(tool, clip, if (tool == R.id.llEditDuration) GalleryType.BLANK else GalleryType.VIDEOS)
            // Compared by identity, so getting the same player back does not count as rebuilt.
            val before = playerOf(player)
            Host.leaveAndReturn(clipEditor)
            Host.waitUntil(5_000) { playerOf(player).let { it != null && it !== before } }
        }
    }

    @Test
    fun theClipEditorComesBackWithItsOpenToolWhenRemade() {
        openTool(R.id.llTextBox)
        // The new activity replaces the reference, since every helper reads clipEditor.
        clipEditor = Host.recreate(clipEditor)
        pause()
        assertTrue(toolOpen())
        // The text tool must be restored with its style list still showing.
        assertTrue(top().findViewById<RecyclerView>(R.id.rvTextStyle).isShown)
        clipEditor.findViewById<ImageView>(R.id.icBack).performClick()
        pause()
        // After back there must be exactly one clip-editor fragment, not one more restored beside
        // it.
        assertEquals(1, clipEditor.supportFragmentManager.fragments.count { it is DetailVideoFragment })
    }
}
