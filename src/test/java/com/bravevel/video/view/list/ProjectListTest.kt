/*
 * Tests VideoListActivity against projects written to the database through projectVideoDao before
 * the activity starts. rows() lays out the list by hand and reads each row as "title duration", so
 * the tests compare plain strings. optionsOfRow() opens a row's menu, and
 * ShadowDialog.getLatestDialog() then reaches it. The tests cover newest-first order, rename,
 * delete, opening the editor and gallery, and logout clearing the token and user row.
 */
package com.bravevel.video.view.list

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.database.BravevelDatabase
import com.bravevel.video.host.Host
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.User
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.editor.EditorVideoActivity
import com.bravevel.video.view.gallery.GalleryActivity
import com.bravevel.video.view.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectListTest {
    @get:Rule
    val dir = TemporaryFolder()
    private lateinit var db: BravevelDatabase

    @get:Rule
    val host = Host.Rule()

    @Before
    fun setUp() {
        db = BravevelDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    /**
     * Each seconds value becomes a clip file named "createAt-index.mp4", so two saves never share
     * a file. createAt is set after construction because the list orders by it.
     */
    private fun save(name: String?, createAt: Long, vararg seconds: Double) = Host.offMain {
        val clips = seconds.mapIndexed { i, s -> Gallery(Host.clip(dir.newFile("$createAt-$i.mp4"), s).path, GalleryType.VIDEOS) }
        db.projectVideoDao.addMoreProject(ProjectVideo(ArrayList(clips), name = name, setting = SettingProject()).also { it.createAt = createAt })
    }

    private fun rows(list: VideoListActivity): List<String> {
        val rv = list.findViewById<RecyclerView>(R.id.rvProject)
        // Without an explicit measure and layout the RecyclerView has no children, so childCount
        // would be 0. Only rows that fit in 2000 px are read.
        rv.measure(0, 0); rv.layout(0, 0, 320, 2000)
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.tvTitle).text.toString() + " " + row.findViewById<TextView>(R.id.tvDuration).text
        }
    }

    private fun optionsOfRow(list: VideoListActivity, index: Int) {
        list.findViewById<RecyclerView>(R.id.rvProject).getChildAt(index).findViewById<ImageView>(R.id.imgOptions).performClick()
    }

    @Test
    fun listShowsProjectsNewestFirstRenamesAndDeletes() {
        save("Trip", 1000, 2.0)
        save(null, 2000, 2.0, 3.0)
        val list = Host.start(VideoListActivity::class.java)
        Host.waitUntil { rows(list).size == 2 }
        // The project with createAt 2000 comes first. The untitled project shows "Title Video 2",
        // and its 2 s and 3 s clips add up to 00:00:05.
        assertEquals(listOf("Title Video 2 00:00:05", "Trip 00:00:02"), rows(list))

        optionsOfRow(list, 0)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.tvRenameProject).performClick()
        // etRename exists only once the rename dialog has replaced the options dialog, so the test
        // waits for it before typing.
        Host.waitUntil { ShadowDialog.getLatestDialog().findViewById<EditText?>(R.id.etRename) != null }
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.etRename).setText("Party")
            findViewById<Button>(R.id.tvRename).performClick()
        }
        // The renamed project keeps its place, so the order of rows is unchanged.
        Host.waitUntil { rows(list) == listOf("Party 00:00:05", "Trip 00:00:02") }

        // Row 1 is the older "Trip" project; deleting it must remove both its row and its database
        // record.
        optionsOfRow(list, 1)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.tvDeleteProject).performClick()
        Host.waitUntil { rows(list) == listOf("Party 00:00:05") }
        assertEquals(listOf("Party"), Host.offMain { db.query("SELECT nameProject FROM ProjectVideo", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() } })
    }

    @Test
    fun addAndRowsOpenTheirScreens() {
        save(null, 1000, 1.0)
        val list = Host.start(VideoListActivity::class.java)
        Host.waitUntil { rows(list).size == 1 }
        list.findViewById<RecyclerView>(R.id.rvProject).getChildAt(0).performClick()
        val editor = shadowOf(list).nextStartedActivity
        assertEquals(EditorVideoActivity::class.java.name, editor.component!!.className)
        // The editor gets the tapped project with its single clip.
        assertEquals(1, (editor.getSerializableExtra(EditorVideoActivity.PROJECT_VIDEO) as ProjectVideo).galleries.size)
        list.findViewById<ImageView>(R.id.imgAdd).performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutClearsTheTokenAndUserAndReturnsToLogin() {
        // Both a token in preferences and a user row are set up, so logout has both to clear.
        SharePreferenceUtils().put(Constant.ACCESS_TOKEN, "token")
        Host.offMain { db.userDao.addUserData(User("ann@school.jp", "secret").apply { accessToken = "token" }) }
        val list = Host.start(VideoListActivity::class.java)
        Host.waitUntil { true }
        list.findViewById<ImageView>(R.id.imgLogout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
        assertNull(SharePreferenceUtils().getString(Constant.ACCESS_TOKEN))
        // The user table is checked through offMain, and polled because it may be emptied after
        // the activity finishes.
        Host.waitUntil { Host.offMain { db.query("SELECT * FROM USER", null).use { it.count } } == 0 }
    }
}
