package io.bridetor.singularity_sdk_android.example

import android.os.Looper
import io.bridetor.singularity_sdk_android.SingularityLoginActivity
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.stubs.PageStandIn
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Runs the example host under Robolectric, Android's host here; JUnit only starts the sandbox.
 * The page stand-in plays the SDK's web page.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @org.junit.Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // The !! throws if the SDK holds no web view yet, so the host activity must be set up
        // first.
        val page = PageStandIn(SingularitySDKInitializer.singularityWebView!!)
        println("page: loaded ${page.lastUrl}")
        page.call("initSuccessful")
        // nextStartedActivity takes the intent that startLogin sent, so the login screen gets the
        // same extras.
        val login = Robolectric.buildActivity(SingularityLoginActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        page.finish()
        // Runs the tasks queued on the main looper, so work posted by the steps above is done
        // before user info is sent.
        shadowOf(Looper.getMainLooper()).idle()
        println("page: login screen ${login.javaClass.simpleName} shows the page")
        page.call("getUserInfo", """{"userId":"user-42","mode":"social","email":"ada@example.com"}""")
        println("host: userId ${SingularitySDKInitializer.userId}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    // Each failure's trace is printed, then the process exits with 0 only if the test passed and 1
    // otherwise.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
