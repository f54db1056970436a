/*
 * Tests what LoginActivity does at start. Without a stored ACCESS_TOKEN it shows the form and
 * starts nothing. With a token it opens VideoListActivity and finishes itself.
 */
package com.bravevel.video.view.login

import android.view.View
import android.widget.LinearLayout
import com.bravevel.video.R
import com.bravevel.video.host.Host
import com.bravevel.video.host.Screen
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.list.VideoListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val host = Host.Rule()

    @Test
    fun launcherShowsTheLoginForm() {
        val activity = Host.start(LoginActivity::class.java)
        // Screen.texts must give exactly these three strings in this order.
        assertEquals(listOf("[Email]", "[Password]", "Log in"), Screen.texts(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aStoredTokenOpensTheProjectList() {
        SharePreferenceUtils().put(Constant.ACCESS_TOKEN, "token")
        val login = Host.start(LoginActivity::class.java)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(VideoListActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)

        // The list is started from the intent the login produced, and llAdd becoming visible is
        // the sign that it has opened normally.
        val list = Host.start(VideoListActivity::class.java, next)
        Host.waitUntil { list.findViewById<LinearLayout>(R.id.llAdd).visibility == View.VISIBLE }
    }
}
