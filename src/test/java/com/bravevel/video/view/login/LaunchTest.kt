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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = Host.resetDatabase()

    @Test
    fun launcherShowsTheLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(listOf("[Email]", "[Password]", "Log in"), Screen.texts(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aStoredTokenOpensTheProjectList() {
        SharePreferenceUtils().put(Constant.ACCESS_TOKEN, "token")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(VideoListActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)

        val list = Robolectric.buildActivity(VideoListActivity::class.java, next).setup().get()
        Host.waitUntil { list.findViewById<LinearLayout>(R.id.llAdd).visibility == View.VISIBLE }
    }
}
