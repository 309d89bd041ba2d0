package com.zendavia.redcatspookkasteel

import android.content.pm.ApplicationInfo
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on its host here, Robolectric, the way the launcher opens it: creates
 * MainActivity, keeps its main looper running in step with real time, and ends when the activity
 * finishes or after -Drun.seconds (600 by default). -Drun.debuggable=true runs it as a debuggable
 * app. Not part of the default test run: `mvn test -Dtest=AppRunner` (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "600").toLong()
        if (System.getProperty("run.debuggable").toBoolean()) {
            RuntimeEnvironment.getApplication().applicationInfo.flags =
                RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Serving ${LocalServer.ENTRY}")
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        var last = System.nanoTime()
        while (!controller.get().isFinishing && System.nanoTime() < end) {
            Thread.sleep(20)
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
        }
        println(if (controller.get().isFinishing) "MainActivity finished" else "Stopped after $seconds s")
        controller.pause().stop().destroy()
    }
}
