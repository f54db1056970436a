/*
 * Drives GalleryActivity under Robolectric, from picking media to a saved project. media() writes
 * three files with staggered modification times and registers their folder through
 * Host.mediaStore. allPage, tap and pick then reach the "All" tab's RecyclerView through the
 * ViewPager adapter and click items by adapter position. They need an activity already started by
 * Host.start. The tests check that picks become a ProjectVideo handed to SettingsActivity and
 * stored once, and that chosen settings reach EditorVideoActivity. They also cover day-header
 * selection with its limit, the chosen strip, loading more on scroll, and the two refusals.
 */
package com.bravevel.video.view.gallery

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bravevel.video.R
import com.bravevel.video.database.BravevelDatabase
import com.bravevel.video.host.Host
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.FrameRateVideo
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.view.editor.EditorVideoActivity
import com.bravevel.video.view.gallery.adapter.StickyHeaderGridAdapter
import com.bravevel.video.view.gallery.adapter.TabMediaAdapter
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewProjectTest {
    @get:Rule
    val dir = TemporaryFolder()

    @get:Rule
    val host = Host.Rule()

    /**
     * One day in milliseconds, 86,400,000. The L suffix makes it a Long, so it subtracts directly
     * from System.currentTimeMillis().
     */
    private val day = 24 * 3600 * 1000L

    /**
     * red.png gets now and blue.jpg one second earlier, so both fall on the same day. walk.mp4 is
     * one day older and sits alone under its own day header. Callers destructure the result as
     * (red, blue, walk), so this order must stay. mediaStore runs in also, after all three files
     * exist.
     */
    private fun media(): List<File> {
        val now = System.currentTimeMillis()
        return listOf(
            Host.picture(File(dir.root, "media/red.png")).apply { setLastModified(now) },
            Host.picture(File(dir.root, "media/blue.jpg"), 480, 640, "blue").apply { setLastModified(now - 1000) },
            Host.clip(File(dir.root, "media/walk.mp4"), 3.0).apply { setLastModified(now - day) }
        ).also { Host.mediaStore(File(dir.root, "media")) }
    }

    /**
     * instantiateItem with index 0 returns the fragment of the first tab. requireView throws if
     * that fragment has no view yet. The wait on rv.adapter lets the list be attached after the
     * view exists.
     */
    private fun allPage(gallery: GalleryActivity): RecyclerView {
        val pager = gallery.findViewById<ViewPager>(R.id.vpMedia)
        val page = (pager.adapter as TabMediaAdapter).instantiateItem(pager, 0) as GalleryFragment
        return page.requireView().findViewById<RecyclerView>(R.id.rvGallery).also { rv -> Host.waitUntil { rv.adapter != null } }
    }

    /**
     * The list only creates view holders for positions on screen, so it scrolls first. Without the
     * scroll, findViewHolderForAdapterPosition could stay null and the !! below would throw.
     */
    private fun tap(rv: RecyclerView, position: Int) {
        rv.scrollToPosition(position)
        Host.waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps the given files on the gallery's "All" page. */
    private fun pick(gallery: GalleryActivity, vararg files: File) {
        val rv = allPage(gallery)
        // Each file is turned into a position by matching filePath in the adapter's own list. The
        // files are tapped in argument order, and that order decides the order of galleries in the
        // project.
        for (file in files) tap(rv, (rv.adapter as StickyHeaderGridAdapter).getListGallery().indexOfFirst { it.filePath == file.path })
    }

    @Test
    fun pickedMediaBecomeASavedProjectWithPicturesAsFourSecondClips() {
        val (red, blue, walk) = media()
        val gallery = Host.start(GalleryActivity::class.java)
        // The only clip of its day chosen and let go again: its day is not checked any more.
        val rv = allPage(gallery)
        // With the list laid out as header, red, blue, header, walk, position 4 is walk and
        // position 3 is its day header, whose imgCheck is checked below.
        repeat(2) { tap(rv, 4) }
        Host.waitUntil(5_000) {
            // createdFromResId names the drawable resource the background was inflated from. This
            // is how the header's unchecked state is recognised.
            shadowOf(rv.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<ImageView>(R.id.imgCheck).background).createdFromResId == R.drawable.ic_uncheck
        }
        // Picking walk before the two pictures gives the VIDEOS, IMAGES, IMAGES order asserted
        // below.
        pick(gallery, walk, red, blue)
        gallery.findViewById<ImageView>(R.id.icDone).performClick()

        // peekNextStartedActivity only looks at the queue, while nextStartedActivity on the next
        // line removes the intent from it.
        Host.waitUntil { shadowOf(gallery).peekNextStartedActivity() != null }
        val settings = shadowOf(gallery).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        val project = settings.getSerializableExtra("PROJECT_VIDEO") as ProjectVideo
        assertEquals(listOf(GalleryType.VIDEOS, GalleryType.IMAGES, GalleryType.IMAGES), project.galleries.map { it.type })
        assertEquals(walk.path, project.galleries[0].filePath)
        // Each picture is expected to be turned into an .mp4 file of 4 s, with 0.1 s tolerance.
        for (picture in project.galleries.drop(1)) {
            assertTrue(picture.filePath.endsWith(".mp4"))
            assertEquals(4.0, Host.seconds(File(picture.filePath)), 0.1)
        }
        // Exactly one ProjectVideo row shows that tapping Done saved the project once, not once
        // per pick.
        val stored = Host.offMain { BravevelDatabase.getDatabase(RuntimeEnvironment.getApplication()).query("SELECT mId FROM ProjectVideo", null).use { it.count } }
        assertEquals(1, stored)
    }

    @Test
    fun settingsChosenForTheNewProjectReachTheEditor() {
        // Destructuring with a single name takes only red, though all three files are still
        // created and registered.
        val (red) = media()
        val gallery = Host.start(GalleryActivity::class.java)
        pick(gallery, red)
        gallery.findViewById<ImageView>(R.id.icDone).performClick()
        Host.waitUntil { shadowOf(gallery).peekNextStartedActivity() != null }

        // SettingsActivity is started with the intent the gallery produced, so it receives the
        // picked project in its extras.
        val settings = Host.start(SettingsActivity::class.java, shadowOf(gallery).nextStartedActivity)
        // Opens a settings row's picker (rvSettings, looked up as nullable because it exists only
        // while open) and taps the entry at index. It then waits until the picker closes, so the
        // next choose starts from a closed picker.
        fun choose(row: Int, index: Int) {
            settings.findViewById<ConstraintLayout>(row).performClick()
            Host.waitUntil { settings.findViewById<RecyclerView?>(R.id.rvSettings)?.findViewHolderForAdapterPosition(index) != null }
            settings.findViewById<RecyclerView>(R.id.rvSettings).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            Host.waitUntil { settings.findViewById<RecyclerView?>(R.id.rvSettings) == null }
        }
        // Index 1 of the canvas picker is expected to give CanvasVideo.C11, and index 1 of the
        // frame picker FrameRateVideo.FR60.
        choose(R.id.csCanvas, 1)
        choose(R.id.csFrame, 1)
        settings.findViewById<ImageView>(R.id.icDone).performClick()

        val editor = shadowOf(settings).nextStartedActivity
        assertEquals(EditorVideoActivity::class.java.name, editor.component!!.className)
        val project = editor.getSerializableExtra(EditorVideoActivity.PROJECT_VIDEO) as ProjectVideo
        assertEquals(CanvasVideo.C11, project.setting.canvas)
        assertEquals(FrameRateVideo.FR60, project.setting.framerate)
        // The canvas is checked on the first gallery too, not only on the project setting.
        assertEquals(CanvasVideo.C11, project.galleries[0].setting.canvas)
        Host.waitUntil { gallery.isFinishing }
    }

    @Test
    fun aDayHeaderPicksItsDayUpToSevenTheStripRemovesAndScrollingLoadsMore() {
        val now = System.currentTimeMillis()
        val picture = Host.picture(File(dir.root, "red.png"))
        // i runs 0..17; p0..p5 are now minus i seconds and p6..p17 are also one day older. This
        // gives 6 pictures today and 12 the day before, newest first, e.g. p6 at now - 6000 -
        // 86,400,000.
        for (i in 0 until 18) picture.copyTo(File(dir.root, "media/p$i.png")).setLastModified(now - i * 1000 - (if (i < 6) 0 else day))
        Host.mediaStore(File(dir.root, "media"))
        val gallery = Host.start(GalleryActivity::class.java)
        val rv = allPage(gallery)
        val items = (rv.adapter as StickyHeaderGridAdapter).getListGallery()
        val count = gallery.findViewById<TextView>(R.id.tvCountSelected)
        // 17 entries means two day headers plus the first 15 pictures. The rest only arrive after
        // scrolling.
        assertEquals(17, items.size)

        // Position 0 is today's header. It picks all six pictures below it.
        tap(rv, 0)
        assertEquals("6", count.text)
        // Position 7 is the second day's header, just after today's six pictures. Tapping it adds
        // nothing while six are chosen.
        tap(rv, 7)
        assertEquals("6", count.text)
        tap(rv, 8)
        tap(rv, 9)
        // Of the two single taps at 8 and 9, only one counts, so the count stops at seven.
        assertEquals("7", count.text)

        val chosen = gallery.findViewById<RecyclerView>(R.id.rvChosen)
        Host.waitUntil { chosen.findViewHolderForAdapterPosition(0) != null }
        // Removing the first entry from the chosen strip takes it out of the selection and the
        // count again.
        chosen.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imgRemove).performClick()
        assertEquals("6", count.text)

        // Scrolling past the last index loads the next page. items is the adapter's live list, so
        // its size grows to 20: 18 pictures and 2 headers.
        rv.scrollToPosition(items.size)
        Host.waitUntil { items.size == 20 }
        assertEquals(18, items.count { it.type == GalleryType.IMAGES })
    }

    @Test
    fun theGalleryRefusesNothingChosenAndADeniedPermission() {
        media()
        val gallery = Host.start(GalleryActivity::class.java)
        // Done with nothing picked must show the toast and store no project.
        gallery.findViewById<ImageView>(R.id.icDone).performClick()
        assertEquals(gallery.getString(R.string.please_take_at_least_one), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Host.offMain { BravevelDatabase.getDatabase(RuntimeEnvironment.getApplication()).query("SELECT mId FROM ProjectVideo", null).use { it.count } })

        // The permission is denied, and its result is then passed straight to the activity's
        // callback, with no dialog to answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val denied = Host.start(GalleryActivity::class.java, Intent())
        denied.onRequestPermissionsResult(122, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(denied.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
    }
}
