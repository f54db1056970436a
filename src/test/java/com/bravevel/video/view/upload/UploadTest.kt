/*
 * Tests uploading from EditorVideoActivity to StandInServer, whose root folder holds whatever
 * arrives. setUp logs in through LoginRepository and stores the token and email, then openUpload
 * starts the editor on a two-clip project and taps icUpload. The tests walk the fragments pushed
 * on the editor with tapTop, which acts on the last one, then tap a row with tapRow and name the
 * upload in the memo dialog. Results are checked as files under StandInServer.root. The 1 s and 2
 * s clips must give a video of about 3 s.
 */
package com.bravevel.video.view.upload

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.host.Screen
import com.bravevel.video.host.StandInServer
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.Mark
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.User
import com.bravevel.video.services.Result
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.editor.EditorVideoActivity
import com.bravevel.video.view.login.LoginRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val dir = TemporaryFolder()

    @get:Rule
    val host = Host.Rule()

    private lateinit var editor: EditorVideoActivity

    /** Signed in at the stand-in as the login screen does, then the upload screens. */
    @Before
    fun setUp() {
        StandInServer.reset()
        Host.mediaStore(dir.newFolder("media"))
        val app = RuntimeEnvironment.getApplication()
        // The cast to Result.Success throws if the login fails, so setUp stops before any screen
        // opens.
        val user = (Host.offMain { runBlocking { LoginRepository(app).login(User("ann@school.jp", "secret")) } } as Result.Success).data
        SharePreferenceUtils().put(Constant.ACCESS_TOKEN, user.accessToken)
        SharePreferenceUtils.getInstanse().putString(Constant.USER, user.email)
        openUpload()
    }

    /** The editor on a project of a 1 s and a 2 s clip, and its upload control tapped. */
    private fun openUpload(marks: ArrayList<Mark> = arrayListOf()) {
        // The clips get ids 1 and 2 and last 1 s and 2 s. The project gets id 1 and the given
        // marks.
        val clips = listOf(1.0, 2.0).mapIndexed { i, s -> Gallery(Host.clip(File(dir.root, "c$i.mp4"), s).path, GalleryType.VIDEOS, id = i + 1L) }
        val project = ProjectVideo(ArrayList(clips), setting = SettingProject(), mark = marks).also { it.id = 1 }
        editor = Host.start(EditorVideoActivity::class.java, Intent().putExtra(EditorVideoActivity.PROJECT_VIDEO, project))
        // The upload control is tapped only once the player container is visible.
        Host.waitUntil { editor.findViewById<View>(R.id.frPlayerContainer).visibility == View.VISIBLE }
        editor.findViewById<ImageView>(R.id.icUpload).performClick()
    }

    /** Taps the row (its llDate) that shows the text. */
    private fun tapRow(list: View, text: String) {
        Host.waitUntil { Screen.texts(list).contains(text) }
        (Screen.findText(list, text)!!.parent as View).performClick()
    }

    /**
     * The fragment on top is the last one in the fragment manager. The test waits until it has a
     * view with the id, because fragments are added after the tap that opens them.
     */
    private fun tapTop(id: Int) {
        Host.waitUntil { editor.supportFragmentManager.fragments.lastOrNull()?.view?.findViewById<View>(id) != null }
        editor.supportFragmentManager.fragments.last().requireView().findViewById<View>(id).performClick()
    }

    /**
     * Types the name into etRename and confirms with tvRename. That name becomes the uploaded
     * file's base name.
     */
    private fun memo(text: String) {
        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etRename).setText(text)
        dialog.findViewById<Button>(R.id.tvRename).performClick()
    }

    @Test
    fun aProjectUploadedToASecondOrFirstLevelFolderLandsThereWithItsMemoAfterAChangeOfMind() {
        // math gets one subfolder and english gets none, so the two are handled differently when
        // tapped.
        File(StandInServer.root, "math/2026-12").mkdirs()
        File(StandInServer.root, "english").mkdirs()
        tapTop(R.id.llFolder)
        // english has no subfolders, so tapping it goes straight to the memo dialog. Cancelling
        // the dialog leaves the folder list open for another choice.
        tapRow(Host.view(editor, R.id.rcvDir), "english")
        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.tvCancelRename).performClick()
        tapRow(Host.view(editor, R.id.rcvDir), "math")
        // Because math has a subfolder, a second ChooseDirFragment is pushed, and it lists only
        // that subfolder.
        Host.waitUntil { editor.supportFragmentManager.fragments.count { it is ChooseDirFragment } == 2 }
        val level2 = editor.supportFragmentManager.fragments.last().requireView()
        assertEquals(listOf("2026-12"), Screen.texts(level2))
        tapRow(level2, "2026-12")
        memo("trip")

        Host.waitUntil { editor.isFinishing }
        assertEquals(editor.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast())
        val video = File(StandInServer.root, "math/2026-12/trip.mp4")
        assertEquals(3.0, Host.seconds(video), 0.15)
        // Each upload leaves exactly two files: the video and a .memo.txt beside it.
        assertEquals(listOf("trip.mp4", "trip.mp4.memo.txt"), File(StandInServer.root, "math/2026-12").list()!!.sorted())

        // A second upload to a first-level folder without subfolders lands directly in it.
        openUpload()
        tapTop(R.id.llFolder)
        tapRow(Host.view(editor, R.id.rcvDir), "english")
        memo("words")
        Host.waitUntil { editor.isFinishing }
        assertEquals(3.0, Host.seconds(File(StandInServer.root, "english/words.mp4")), 0.15)
    }

    @Test
    fun aSubjectAndDateUploadLandsUnderSubjectNameAndDateAfterGoingBack() {
        tapTop(R.id.llGroupB)
        tapTop(R.id.llEnglish)
        // The English group opens a list of names. icClose then goes back to UploadObjectFragment
        // without uploading anything.
        Host.waitUntil { Screen.texts(editor.supportFragmentManager.fragments.last().requireView()).contains("ann") }
        tapTop(R.id.icClose)
        Host.waitUntil { editor.supportFragmentManager.fragments.last() is UploadObjectFragment }
        tapTop(R.id.llMath)
        tapTop(R.id.llEmail)
        // The date is formatted yyyy-MM-dd in Locale.US, to match both the row's text and the
        // folder name on the server.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        tapRow(Host.view(editor, R.id.rcvDate), today)
        memo("lesson")

        Host.waitUntil { editor.isFinishing }
        assertEquals(3.0, Host.seconds(File(StandInServer.root, "math/ann/$today/lesson.mp4")), 0.15)
        // The English choice that was left behind created nothing on the server.
        assertFalse(File(StandInServer.root, "english").exists())
    }

    @Test
    fun marksGoWithTheUploadInSecondsWhateverTheLocaleAndMarksWithoutAnEndAreLeftOut() {
        val locale = Locale.getDefault()
        // The German locale writes 1.5 as "1,5", so the expected dotted values show that marks are
        // written without the locale's format.
        Locale.setDefault(Locale.GERMANY)
        try {
            File(StandInServer.root, "english").mkdirs()
            // Mark(1500, 3000) becomes "1.5;3", milliseconds divided by 1000. Mark(4000, 0) has an
            // end of 0 and is left out. When it is the only mark, there is no metadata suffix.
            for ((marks, name) in listOf(arrayListOf(Mark(1500, 3000), Mark(4000, 0)) to "words%metadata=1.5;3", arrayListOf(Mark(4000, 0)) to "again")) {
                openUpload(marks)
                tapTop(R.id.llFolder)
                tapRow(Host.view(editor, R.id.rcvDir), "english")
                // substringBefore('%') returns the whole name when there is no '%', so "again" is
                // typed as is.
                memo(name.substringBefore('%'))
                Host.waitUntil { editor.isFinishing }
                assertEquals(3.0, Host.seconds(File(StandInServer.root, "english/$name.mp4")), 0.15)
                // With no '=' in the name, substringAfter gives its default "", so the memo file
                // must be empty.
                assertEquals(name.substringAfter('=', ""), File(StandInServer.root, "english/$name.mp4.memo.txt").readText())
            }
        } finally {
            // The default locale is restored in finally, even if an assertion fails, so later
            // tests run under their usual locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aServerErrorShowsItsMessageAndKeepsTheEditorOpen() {
        // A plain file named science takes the place the upload needs as a folder, so storing on
        // the server fails.
        File(StandInServer.root, "science").writeText("a file where the folder should be")
        tapTop(R.id.llGroupA)
        tapTop(R.id.llScience)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        tapRow(Host.view(editor, R.id.rcvDate), today)
        memo("lesson")
        // The toast must start with the server's message, and the editor stays open so the upload
        // can be tried again.
        Host.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Cannot store the video") == true }
        assertFalse(editor.isFinishing)
    }
}
