package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import io.bridetor.singularity_sdk_android.stubs.PageStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    @Test
    fun initializeOpenLoginAndReceiveUserInfo() {
        var initialized = false
        SingularitySDKInitializer.initializeSingularity(
            RuntimeEnvironment.getApplication(),
            mapOf("key" to "1234", "singularityConfig" to mapOf("environment" to 0)),
            object : SingularityInitCallback {
                override fun onInitSuccessful() { initialized = true }
            })
        val webView = SingularitySDKInitializer.singularityWebView!!
        val page = PageStandIn(webView)
        assertTrue(page.lastUrl!!.endsWith("?api_key=1234&env_key=0"))
        page.call("initSuccessful")
        assertTrue(initialized)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SingularitySDKInitializer.startLogin(host)
        val login = Robolectric.buildActivity(SingularityLoginActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(login.findViewById<View>(R.id.sny_ll_main), webView.parent)
        assertEquals(View.VISIBLE, login.findViewById<LottieAnimationView>(R.id.s9y_progress_bar).visibility)
        page.finish()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, login.findViewById<LottieAnimationView>(R.id.s9y_progress_bar).visibility)

        page.call("getUserInfo", """{"userId":"u-1","mode":"social"}""")
        assertEquals("u-1", SingularitySDKInitializer.userId)
    }
}
