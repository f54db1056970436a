package com.bravevel.video

import com.bravevel.video.host.Host
import com.bravevel.video.host.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric from its launcher, doing only the host's part (the storage
 * permissions, and a media store over target/media), prints what the first screen shows and
 * saves a picture of it under target/.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.mediaStore(File("target/media"))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher).setup().get()
        val shot = File("target/start.png")
        Screen.shot(activity, shot)
        println("${activity.javaClass.simpleName} shows: ${Screen.texts(activity)}")
        println("screenshot: ${shot.absolutePath}")
    }
}
