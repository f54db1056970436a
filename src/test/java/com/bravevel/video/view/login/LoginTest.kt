/*
 * Tests LoginActivity against StandInServer, which is reset before each test so requests recorded
 * in one test never reach the next. login() fills both fields, taps btnLogin and returns the
 * activity, so callers can check what it started. The tests cover storing the token and user, the
 * bearer token on later requests, inputs refused before any request, and the password visibility
 * toggle.
 */
package com.bravevel.video.view.login

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.text.InputType
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.host.StandInServer
import com.bravevel.video.services.Result
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.editor.EditorRepository
import com.bravevel.video.view.list.VideoListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val host = Host.Rule()

    @Before
    fun setUp() {
        StandInServer.reset()
    }

    private fun login(email: String, password: String): LoginActivity {
        val activity = Host.start(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.etMail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun loginStoresTheTokenOpensTheListAndLaterRequestsCarryIt() {
        val activity = login("ann@school.jp", "secret")
        // The token is stored after the login call returns, so the test polls for it before
        // reading it.
        Host.waitUntil { SharePreferenceUtils().getString(Constant.ACCESS_TOKEN) != null }
        val token = SharePreferenceUtils().getString(Constant.ACCESS_TOKEN)
        assertEquals(VideoListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("ann@school.jp", SharePreferenceUtils().getString(Constant.USER))

        // getDir is called through runBlocking inside offMain, away from the main thread.
        val dirs = Host.offMain { runBlocking { EditorRepository(RuntimeEnvironment.getApplication()).getDir() } }
        assertTrue(dirs is Result.Success)
        // The last request the server recorded must carry the very token the login stored.
        assertEquals("GET \"/api/editor-app/dir-folder\" Bearer $token", StandInServer.requests().last())
    }

    @Test
    fun theAppsOwnChecksSendNothing() {
        // Three inputs are checked: an empty email, an empty password, and an email with no @.
        for ((email, password) in listOf("" to "secret", "ann@school.jp" to "", "ann-at-school" to "secret")) {
            val activity = login(email, password)
            Host.waitUntil { true }
            assertEquals("\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u306a\u3044", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // None of the three attempts may reach the server, and no token may be stored.
        assertEquals(listOf<String>(), StandInServer.requests())
        assertNull(SharePreferenceUtils().getString(Constant.ACCESS_TOKEN))
    }

    @Test
    fun thePasswordToggleShowsAndHidesIt() {
        val activity = Host.start(LoginActivity::class.java)
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val toggle = activity.findViewById<ImageView>(R.id.imgShow)
        // The first tap shows the password as plain text with the show icon; the second tap masks
        // it again with the hide icon.
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_show_password, shadowOf(toggle.drawable).createdFromResId)
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_hide_password, shadowOf(toggle.drawable).createdFromResId)
    }
}
