/*
 * Robolectric tests that drive EditorVideoActivity through its views and then check what reaches
 * the ProjectVideo table after back is pressed. Most tests make real clip files with Host.clip in
 * a temporary folder and store a project through the DAO off the main thread. They read that
 * project back by raw SQL and start the editor with it as an intent extra. The editor answers taps
 * asynchronously, so each step waits on a visible effect before the next tap, and the taps must
 * keep that order. The slide list interleaves clips with transition tiles, so n clips give 2n-1
 * items.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.database.BravevelDatabase
import com.bravevel.video.database.ConverterGallery
import com.bravevel.video.host.Host
import com.bravevel.video.host.Screen
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.Position
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.TransactionType
import com.bravevel.video.view.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * Each test gets fresh clip files under this folder, and the rule deletes them afterwards.
     */
    @get:Rule
    val dir = TemporaryFolder()

    @get:Rule
    val host = Host.Rule()

    /**
     * A getter, so each use calls getDatabase again instead of holding one instance in a field.
     */
    private val db get() = BravevelDatabase.getDatabase(RuntimeEnvironment.getApplication())

    /** A project of clips of the given lengths, saved as the gallery saves it, opened in the editor. */
    private fun openEditor(vararg seconds: Double, missing: Int = -1): EditorVideoActivity {
        // Files are named clip0, clip1 and so on, with ids counting from 1, and these names are
        // what clipNames reports in the assertions.
        val clips = seconds.mapIndexed { i, s -> Gallery(Host.clip(File(dir.root, "clip$i.mp4"), s).path, GalleryType.VIDEOS, id = i + 1L) }
        Host.offMain { db.projectVideoDao.addMoreProject(ProjectVideo(ArrayList(clips), setting = SettingProject())) }
        // The file is deleted only after the project row is written, so the stored project still
        // names a clip that the editor then finds missing.
        if (missing >= 0) File(clips[missing].filePath).delete()
        // Reading the row back gives the editor the id the database assigned, and single() fails
        // if another project is still stored; that is why the missing-clip test deletes the first
        // project before opening a second.
        val project = Host.offMain { storedProjects() }.single()
        val editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        // Clips sit at even positions and transitions at odd ones, so three clips give 5 items:
        // clip, transition, clip, transition, clip.
        Host.waitUntil { slides(editor).adapter?.itemCount == seconds.size * 2 - 1 }
        return editor
    }

    /**
     * Only mId and galleries are read, and settings come back as defaults, so a test that checks
     * settings queries the setting column itself.
     */
    private fun storedProjects(): List<ProjectVideo> = db.query("SELECT mId, galleries FROM ProjectVideo", null).use { c ->
        generateSequence { if (c.moveToNext()) ProjectVideo(ConverterGallery.restoreListGallery(c.getString(1))!!, setting = SettingProject()).also { it.id = c.getInt(0) } else null }.toList()
    }

    private fun slides(editor: EditorVideoActivity) = editor.findViewById<RecyclerView>(R.id.rvSlide)

    private fun tapItem(rv: RecyclerView, position: Int) {
        // A holder exists only for a laid-out position, so the tap has to wait for layout.
        Host.waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * A blank title slide is reported as "blank" rather than by its generated file name.
     */
    private fun clipNames(galleries: List<Gallery>) = galleries.map { if (it.type == GalleryType.BLANK) "blank" else File(it.filePath).name }

    /** Long-presses a tile and drags it a little past the middle of another, as a finger would. */
    private fun drag(rv: RecyclerView, from: Int, to: Int) {
        // itemView x and y are relative to the RecyclerView, so the centers are in the coordinates
        // its touch events use.
        fun center(p: Int) = rv.findViewHolderForAdapterPosition(p)!!.itemView.let { floatArrayOf(it.x + it.width / 2f, it.y + it.height / 2f) }
        val start = center(from)
        // The end point overshoots the target's center by a quarter tile in the direction of
        // travel along x, so the tile crosses the middle; with 100 px tiles, a move left from 250
        // to 50 ends at 25, and with no horizontal travel signum is 0 and adds nothing.
        val end = center(to).also { it[0] += Math.signum(it[0] - start[0]) * rv.getChildAt(0).width / 4 }
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start[0], start[1], 0))
        // Idling the main looper a full second lets the long-press timeout pass, so the drag
        // starts before any move arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for (step in 1..15) {
            // The first 10 steps walk from start to end, so step 5 is halfway, and steps 11 to 15
            // repeat the end point so the drag keeps reporting moves over the target.
            val x = start[0] + (end[0] - start[0]) * minOf(step, 10) / 10
            val y = start[1] + (end[1] - start[1]) * minOf(step, 10) / 10
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            Host.waitUntil { true }
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, end[0], end[1], 0))
        Host.waitUntil { true }
    }

    @Test
    fun deletingAddingATitleAndRearrangingAreStoredOnBack() {
        val editor = openEditor(1.0, 2.0, 3.0)
        val rv = slides(editor)
        // Position 2 is the second clip, and deleting it leaves clip0, one transition and clip2.
        tapItem(rv, 2)
        editor.findViewById<LinearLayout>(R.id.llDelete).performClick()
        Host.waitUntil { rv.adapter?.itemCount == 3 }

        tapItem(rv, 0)
        // With clip0 selected the title is inserted right after it, so the rearrange grid reads
        // clip0, blank, clip2, and dragging index 2 to 0 gives the stored order clip2, clip0,
        // blank.
        editor.findViewById<LinearLayout>(R.id.llTitle).performClick()
        Host.waitUntil { rv.adapter?.itemCount == 5 }

        editor.findViewById<LinearLayout>(R.id.llResort).performClick()
        val grid = Host.view<RecyclerView>(editor, R.id.rvRearrange)
        Host.waitUntil { grid.findViewHolderForAdapterPosition(2) != null }
        drag(grid, 2, 0)
        editor.findViewById<ImageView>(R.id.icDone).performClick()
        // The grid's view leaving the hierarchy shows that the rearrange screen closed and handed
        // its order back.
        Host.waitUntil { editor.findViewById<View?>(R.id.rvRearrange) == null }

        editor.onBackPressed()
        assertTrue(editor.isFinishing)
        // Saving runs after finishing and is asynchronous, so the row is polled until the blank
        // title appears before it is read.
        Host.waitUntil { Host.offMain { storedProjects() }.single().galleries.any { it.type == GalleryType.BLANK } }
        val stored = Host.offMain { storedProjects() }.single().galleries
        assertEquals(listOf("clip2.mp4", "clip0.mp4", "blank"), clipNames(stored))
        val blank = stored[2]
        assertEquals(4.0, Host.seconds(File(blank.filePath)), 0.1)
    }

    @Test
    fun aTransitionSetToFadeOutIsStored() {
        val editor = openEditor(1.0, 1.0)
        // Position 1 is the transition between the two clips, and tapping it opens the transition
        // dialog.
        tapItem(slides(editor), 1)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvFadeOut).performClick()
        editor.onBackPressed()
        // The expected list has the first clip keeping FADE_IN and the second carrying the chosen
        // FADE_OUT.
        Host.waitUntil { Host.offMain { storedProjects() }.single().galleries.map { it.transactionType } == listOf(TransactionType.FADE_IN, TransactionType.FADE_OUT) }
    }

    @Test
    fun settingsChangedFromTheEditorReachTheProject() {
        val editor = openEditor(1.0)
        editor.findViewById<ImageView>(R.id.icSettings).performClick()
        // Robolectric records the request but does not launch the activity, so the test starts
        // SettingsActivity with the recorded intent and later passes its result back by hand.
        val request = shadowOf(editor).nextStartedActivityForResult
        val settingsScreen = Host.start(SettingsActivity::class.java, request.intent)
        settingsScreen.findViewById<View>(R.id.csCanvas).performClick()
        // The phone turned while the canvas list shows: the list comes back.
        val settings = Host.recreate(settingsScreen)
        // Row 1 of the canvas list is the choice that the assertion below expects to read C11.
        tapItem(Host.view(settings, R.id.rvSettings), 1)
        Host.waitUntil { settings.findViewById<View?>(R.id.rvSettings) == null }
        settings.findViewById<ImageView>(R.id.icDone).performClick()

        shadowOf(editor).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals(CanvasVideo.C11, (shadowOf(settings).resultIntent.getSerializableExtra("PROJECT_VIDEO") as ProjectVideo).setting.canvas)
        editor.onBackPressed()
        Host.waitUntil {
            // storedProjects ignores settings, so the raw setting column is checked for the C11
            // text instead.
            Host.offMain { db.query("SELECT setting FROM ProjectVideo", null).use { it.moveToFirst(); it.getString(0) } }.contains("C11")
        }
    }

    @Test
    fun resultsOfTheClipEditorAndTheGalleryReplaceAndInsertClips() {
        val editor = openEditor(1.0, 1.0)
        tapItem(slides(editor), 2)
        // The first tap selects the second clip and the second tap opens the clip editor for
        // result.
        tapItem(slides(editor), 2)
        val clipEditor = shadowOf(editor).nextStartedActivityForResult
        // The clip editor's answer is the same gallery it was sent, with only its file path
        // changed to a new 2 s clip.
        val edited = (clipEditor.intent.getSerializableExtra("GALLERY") as Gallery).apply { filePath = Host.clip(dir.newFile("edited.mp4"), 2.0).path }
        shadowOf(editor).receiveResult(clipEditor.intent, 124, Intent().putExtra("GALLERY", edited))
        Host.waitUntil { clipNames((slides(editor).adapter as com.bravevel.video.view.editor.adapter.SlideEditorAdapter).listGallery).contains("edited.mp4") }

        tapItem(slides(editor), 2)
        // With the edited clip selected, llMedia opens the gallery, and the picked clip ends up
        // before the selected one, as the final expected order clip0, picked, edited shows.
        editor.findViewById<LinearLayout>(R.id.llMedia).performClick()
        val gallery = shadowOf(editor).nextStartedActivityForResult
        val picked = arrayListOf(Gallery(Host.clip(dir.newFile("picked.mp4"), 1.0).path, GalleryType.VIDEOS, id = 99))
        shadowOf(editor).receiveResult(gallery.intent, 123, Intent().putExtra("LIST_ADD_MORE", picked))
        // Five items means three clips.
        Host.waitUntil { slides(editor).adapter?.itemCount == 5 }

        editor.onBackPressed()
        Host.waitUntil { Host.offMain { storedProjects() }.single().galleries.size == 3 }
        assertEquals(listOf("clip0.mp4", "picked.mp4", "edited.mp4"), clipNames(Host.offMain { storedProjects() }.single().galleries))
    }

    @Test
    fun aMissingClipIsDroppedOnOkAndAProjectLeftEmptyIsDeleted() {
        // The second clip's file is gone, so the editor shows a dialog, and OK drops that clip and
        // leaves one slide.
        val editor = openEditor(1.0, 1.0, missing = 1)
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        Host.waitUntil { slides(editor).adapter?.itemCount == 1 }
        editor.onBackPressed()
        Host.waitUntil { Host.offMain { storedProjects() }.single().galleries.size == 1 }

        // The first project is removed so that openEditor's single() read sees only the new one.
        Host.offMain { db.projectVideoDao.deleteProject(storedProjects().single().id!!) }
        val lost = openEditor(1.0, missing = 0)
        // Checking the owner keeps this from matching the dialog still held from the first editor.
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().ownerActivity != editor }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        // When OK drops the only clip, the editor finishes and the emptied project is deleted from
        // the table.
        Host.waitUntil { lost.isFinishing }
        Host.waitUntil { Host.offMain { storedProjects() }.isEmpty() }
    }

    @Test
    fun fullscreenEnlargesThePlayerAndGivesTheControlsBackWhenLeft() {
        val editor = openEditor(1.0)
        val fullscreen = editor.findViewById<View>(R.id.exo_fullscreen_icon)
        val save = editor.findViewById<View>(R.id.icSave)
        val player = editor.findViewById<View>(R.id.frPlayerContainer)
        fullscreen.performClick()
        assertEquals(false, save.isEnabled)
        // A height of -1 is MATCH_PARENT, so the player fills the screen while saving is disabled.
        assertEquals(-1, player.layoutParams.height)
        fullscreen.performClick()
        assertEquals(true, save.isEnabled)

        fullscreen.performClick()
        // Back while in fullscreen leaves fullscreen, restores the player's height and the save
        // button, and does not finish the activity.
        editor.onBackPressed()
        Host.waitUntil { true }
        assertEquals(false, editor.isFinishing)
        assertTrue(player.layoutParams.height != -1)
        assertEquals(true, save.isEnabled)
    }

    @Test
    fun thePreviewsTextLayerTakesTheCanvasShapeAndShowsTheFirstClipsTexts() {
        val text = DecorationText(id = 7, text = "Hello", colorCode = "#FFFF00", position = Position().apply { left = 0.1f; top = 0.2f })
        val clips = arrayListOf(Gallery(Host.clip(dir.newFile("a.mp4"), 1.0).path, GalleryType.VIDEOS, id = 1, listText = arrayListOf(text)),
            Gallery(Host.clip(dir.newFile("b.mp4"), 1.0).path, GalleryType.VIDEOS, id = 2))
        // This project is never stored; its id is set by hand and it goes straight into the
        // intent.
        val project = ProjectVideo(clips, setting = SettingProject(canvas = CanvasVideo.C11)).also { it.id = 1 }
        val editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        val layer = editor.findViewById<FrameLayout>(R.id.frContainer)
        // Only the first clip's text is shown, because the second clip has none.
        Host.waitUntil { Screen.texts(layer) == listOf("Hello") }
        assertEquals(layer.layoutParams.width, layer.layoutParams.height)

        // 4:5 and 16:9 in a box wider than either.
        for (canvas in listOf(CanvasVideo.C45, CanvasVideo.C169)) {
            val shaped = ProjectVideo(arrayListOf(clips[1]), setting = SettingProject(canvas = canvas)).also { it.id = 2 }
            val other = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, shaped))
            val box = other.findViewById<FrameLayout>(R.id.frPlayerContainer)
            val shape = other.findViewById<FrameLayout>(R.id.frContainer)
            Host.waitUntil { box.visibility == View.VISIBLE && shape.layoutParams.width > 0 }
            // The box is wider than the canvas, so the shape fits the box height; a 1080 x 600 box
            // against 16:9 gives 1080*9 = 9720 > 600*16 = 9600, so the shape is 600 high and about
            // 1067 wide.
            assertTrue("${box.width} x ${box.height}", box.width * canvas.canvasHeight > box.height * canvas.canvasWidth)
            assertEquals(canvas.canvasWidth.toDouble() / canvas.canvasHeight, shape.layoutParams.width.toDouble() / shape.layoutParams.height, 0.02)
            assertEquals(box.height, shape.layoutParams.height)
        }
    }
}
