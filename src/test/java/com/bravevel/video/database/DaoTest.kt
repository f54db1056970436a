/*
 * Checks the Room DAOs against the app's database under Robolectric. Writes go through
 * Host.offMain, and reads wait on the LiveData the DAOs return. projects() observes the project
 * list until it delivers, so each call sees the rows as they stand.
 */
package com.bravevel.video.database

import org.robolectric.RuntimeEnvironment
import com.bravevel.video.host.Host
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private lateinit var db: BravevelDatabase

    @get:Rule
    val host = Host.Rule()

    @Before
    fun setUp() {
        db = BravevelDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    /**
     * Each project gets one clip whose path carries createAt, so the clip shows which row came
     * back.
     */
    private fun project(name: String?, createAt: Long) =
        ProjectVideo(arrayListOf(Gallery("/clips/$createAt.mp4", GalleryType.VIDEOS)), name = name, setting = SettingProject()).also {
            it.createAt = createAt
        }

    private fun projects(): List<ProjectVideo> {
        var list: List<ProjectVideo>? = null
        val live = db.projectVideoDao.get()
        // The observer is never removed, so later changes keep landing in list; the method returns
        // once list is non-null.
        live.observeForever { list = it }
        Host.waitUntil { list != null }
        return list!!
    }

    @Test
    fun projectsAreListedNewestFirstRenamedAndDeleted() {
        Host.offMain {
            db.projectVideoDao.addMoreProject(project("old", 1000))
            db.projectVideoDao.addMoreProject(project(null, 2000))
        }
        val listed = projects()
        // The unnamed project, created at 2000, comes before the one created at 1000, which is
        // newest-first order.
        assertEquals(listOf(null, "old"), listed.map { it.name })
        assertEquals("/clips/2000.mp4", listed[0].galleries[0].filePath)

        val old = listed[1]
        assertEquals(1, Host.offMain { db.projectVideoDao.updateProject(old.id!!, "renamed") })
        assertEquals(listOf(null, "renamed"), projects().map { it.name })

        assertEquals(1, Host.offMain { db.projectVideoDao.deleteProject(old.id!!) })
        // Deleting the same id twice reports 1 row the first time, then 0.
        assertEquals(0, Host.offMain { db.projectVideoDao.deleteProject(old.id!!) })
        assertEquals(listOf<String?>(null), projects().map { it.name })
    }

    @Test
    fun userIsReplacedByEmailAndDeleted() {
        val user = User("a@b.co", "pw").apply { accessToken = "t1" }
        Host.offMain {
            db.userDao.addUserData(user)
            // The email is the primary key, so this second insert must replace the first row,
            // leaving token t2.
            db.userDao.addUserData(User("a@b.co", "pw").apply { accessToken = "t2" })
        }
        var stored: User? = null
        db.userDao.getUser().observeForever { stored = it }
        Host.waitUntil { stored != null }
        assertEquals("t2", stored!!.accessToken)

        Host.offMain { db.userDao.deleteUser(user) }
        Host.waitUntil { true }
        assertNull(Host.offMain { db.query("SELECT * FROM USER", null).use { if (it.moveToFirst()) it.getString(0) else null } })
    }
}
