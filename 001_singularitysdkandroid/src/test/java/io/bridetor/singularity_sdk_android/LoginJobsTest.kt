package io.bridetor.singularity_sdk_android

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginJobsTest : SdkTest() {

    @Test
    fun initializeOpenLoginAndReceiveUserInfo() {
        var initialized = false
        val page = initSdk(callback = object : SingularityInitCallback {
            override fun onInitSuccessful() { initialized = true }
        })
        assertTrue(page.lastUrl!!.endsWith("?api_key=1234&env_key=0"))
        page.call("initSuccessful")
        assertTrue(initialized)

        val host = host()
        SingularitySDKInitializer.startLogin(host)
        val login = startedBy(host) as SingularityLoginActivity
        assertEquals(login.findViewById<View>(R.id.sny_ll_main), SingularitySDKInitializer.singularityWebView!!.parent)
        val loader = login.findViewById<View>(R.id.s9y_progress_bar)
        assertEquals(View.VISIBLE, loader.visibility)
        page.finish()
        idle()
        assertEquals(View.GONE, loader.visibility)

        page.call("getUserInfo", """{"userId":"u-1","mode":"social"}""")
        assertEquals(listOf("user {userId=u-1, mode=social}"), listener.events)
        assertEquals("u-1", SingularitySDKInitializer.userId)
    }
}
