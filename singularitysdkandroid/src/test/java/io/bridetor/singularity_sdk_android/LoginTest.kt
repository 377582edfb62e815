/*
 * Exercises the login side of the SDK end to end under Robolectric: initialization and its
 * callback, the login screen that hosts the shared web view, user info, close and logout, custom
 * and social login, page helpers such as toasts and store links, popups, and the error and retry
 * dialogs. Each test starts from initSdk, which returns a handle to the page, so the test can call
 * bridge methods as the page would and read the last URL or script the SDK sent back. Looper time
 * is advanced with idle or idleFor because much of the SDK's work is posted to the main thread.
 */
package io.bridetor.singularity_sdk_android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import io.bridetor.singularity_sdk_android.app.SingularityConstants
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : SdkTest() {

    /**
     * Reads a view from the most recently shown dialog, so it must run after the dialog under test
     * appears and before another one opens.
     */
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun initializeOpenLoginAndReceiveUserInfo() {
        var initialized = false
        val page = initSdk(callback = object : SingularityInitCallback {
            override fun onInitSuccessful() { initialized = true }
        })
        // With the initSdk defaults, key "1234" and environment 0, the loaded page URL ends in
        // "?api_key=1234&env_key=0".
        assertTrue(page.lastUrl!!.endsWith("?api_key=1234&env_key=0"))
        page.call("initSuccessful")
        assertTrue(initialized)

        val login = openLogin()
        // The login screen takes the process-wide web view into its sny_ll_main layout instead of
        // creating its own.
        assertEquals(login.findViewById<View>(R.id.sny_ll_main), SingularitySDKInitializer.singularityWebView!!.parent)
        val loader = login.findViewById<View>(R.id.s9y_progress_bar)
        assertEquals(View.VISIBLE, loader.visibility)
        // The progress bar stays visible until the page reports it has finished loading and the
        // posted work has run.
        page.finish()
        idle()
        assertEquals(View.GONE, loader.visibility)

        page.call("getUserInfo", """{"userId":"u-1","mode":"social"}""")
        // The user map reaches the listener as Map.toString output, so keys and values appear
        // unquoted.
        assertEquals(listOf("user {userId=u-1, mode=social}"), listener.events)
        assertEquals("u-1", SingularitySDKInitializer.userId)
    }

    @Test
    fun initializingAgainLoadsTheNewKeyAndEnvironment() {
        initSdk(environment = 0, key = "1")
        // A second initialization replaces both the key and the environment, and environment 1
        // uses the production host.
        val page = initSdk(environment = 1, key = "2")
        assertEquals("https://mobile-sdk.sdk-prod.example/?api_key=2&env_key=1", page.lastUrl)
    }

    @Test
    fun startLoginWithParamsSetsThemAndOpensTheScreenForResult() {
        initSdk()
        val host = host()
        val other = RecordingListener()
        // The map passed to startLogin overrides the key, and the listener passed with it replaces
        // the current one.
        SingularitySDKInitializer.startLogin(host, mapOf("key" to "99", "singularityConfig" to mapOf("environment" to 2)), other)
        // The request code follows the key, so key "99" gives request code 99.
        assertEquals(99, shadowOf(host).nextStartedActivityForResult.requestCode)
        assertEquals("99", SingularitySDKInitializer.key)
        assertEquals(other, SingularitySDKInitializer.listener)
    }

    @Test
    fun environmentChoosesTheUrlsAndSentryName() {
        for ((environment, expected) in listOf(
            0 to listOf("env_key=0", "https://auth0.s9y-sandbox.gg/", "https://cerebro.s9y-sandbox.gg/", "sandbox"),
            1 to listOf("env_key=1", "https://auth0.s9y.gg/", "https://cerebro.s9y.gg/", "production"),
            2 to listOf("env_key=2", "https://auth0.s9y-sandbox.gg/", "https://cerebro.s9y-qal.com/", "development")
        )) {
            initSdk(environment = environment)
            // substringAfter('&') keeps only the "env_key=N" part of the iframe URL, so the check
            // does not depend on the key.
            val urls = listOf(
                SingularityConstants.SINGULARITY_IFRAME_CLIENT_URL.substringAfter('&'),
                SingularityUtils.getGoogleAuthUrl(),
                SingularityUtils.getBackendBaseUrl(),
                SingularityUtils.getCurrentEnvironmentName()
            )
            // Environment 2 pairs the sandbox auth URL with a separate backend host, so the
            // getters do not all follow one rule.
            assertEquals(expected, urls)
        }
    }

    @Test
    fun closeAndLogout() {
        val page = initSdk()
        val login = openLogin()
        page.call("getUserInfo", """{"userId":"u-1"}""")
        // A back press coming from the page closes the login screen and reports "close" to the
        // listener.
        page.call("onBackPressed")
        idle()
        assertTrue(login.isFinishing)

        SingularitySDKInitializer.logout()
        // logout only asks the page to log out; userData is cleared and "logout" is reported once
        // the page calls onSingularityLogout back.
        assertEquals("javascript:window.SingularityEvent.logout()", page.lastUrl)
        page.call("onSingularityLogout")
        assertNull(SingularitySDKInitializer.userData)
        assertEquals(listOf("user {userId=u-1}", "close", "logout"), listener.events)
    }

    @Test
    fun customLogin() {
        val page = initSdk()
        SingularitySDKInitializer.customLogin(SingularityCustomLoginPlatform.FIREBASE, "access", "id")
        // The platform is sent by its enum name, and customLogin's arguments (access, then id)
        // appear in the script with idToken first.
        assertEquals("javascript:window.SingularityEvent.customAuth('FIREBASE', {idToken: 'id', accessToken: 'access'})", page.lastUrl)
    }

    @Test
    fun socialLoginOpensTheAuthPageAndHandsTheRedirectTokensOnEscaped() {
        val page = initSdk(environment = 1)
        val login = openLogin()
        // With environment 1 the auth page URL carries the platform, an app id matching the
        // package name with dashes for dots, and the chosen login method.
        page.call("onSocialLoginButtonClicked", "google")
        assertEquals(
            "https://auth0.s9y.gg/?platform=android&appId=io-bridetor-singularity_sdk_android&loginMethod=google",
            shadowOf(login).nextStartedActivity.dataString
        )
        // The redirect carries URL-encoded tokens in the fragment: a'b%5C decodes to a'b\ and
        // c%25d decodes to c%d.
        newIntent(login, Intent(Intent.ACTION_VIEW, Uri.parse("s9y://auth#access_token=a'b%5C&id_token=c%25d")))
        assertEquals("javascript:window.SingularityMobile.onAuthTokenReceived('a\\'b\\\\','c\\u0025d')", page.lastUrl)
    }

    @Test
    fun pageHelpers() {
        val page = initSdk()
        val login = openLogin()
        page.call("showShortToast", "Copied")
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        page.call("openCctUrl", "https://docs.example/faq")
        assertEquals("https://docs.example/faq", shadowOf(login).nextStartedActivity.dataString)
        // Store links are started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK, and follow reports them as handled.
        assertTrue(page.follow("market://details?id=org.toshi"))
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=org.toshi", store.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // From here on no activity resolves, so starting one throws; follow must still return true
        // without the exception escaping.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(page.follow("market://details?id=org.toshi"))
        login.openProfile()
        // openProfile evaluates a script instead of loading a URL, so the result shows in
        // lastScript.
        assertEquals("window.__gamePay(\"event\",\"open\");", page.lastScript)
    }

    @Test
    fun popupWindows() {
        val page = initSdk()
        val login = openLogin()
        val popup = page.openPopup()
        // A popup window is added as a child of the main web view.
        assertEquals(SingularitySDKInitializer.singularityWebView, popup.parent)
        assertTrue(page.follow("https://s9y.example/privacy-policy", popup))
        assertEquals("https://s9y.example/privacy-policy", shadowOf(login).nextStartedActivity.dataString)
        assertTrue(page.follow("wc:abc@2", popup))
        // The wc: link is opened from a delayed post, so 500 ms of looper time must pass before it
        // is started.
        idleFor(500)
        assertEquals("wc:abc@2", shadowOf(login).nextStartedActivity.dataString)

        page.finish(popup, "https://auth-tenant.example/authorize/resume?state=xyz")
        // The popup is removed only after the resume page finishes, and the removal may be posted
        // from another thread. The loop therefore lets real time pass between looper runs, for at
        // most 100 rounds.
        for (i in 0 until 100) {
            if (popup.parent == null) break
            Thread.sleep(20)
            idleFor(600)
        }
        assertNull(popup.parent)
    }

    @Test
    fun missingWalletAppIsReported() {
        initSdk()
        val host = host()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        SingularitySDKInitializer.switchChain(host, "wc:abc@2")
        startedBy(host)
        assertEquals(listOf("error 1011 No Wallet app found!"), listener.events)
    }

    @Test
    fun errorsOnScreen() {
        val page = initSdk()
        val login = openLogin()
        // A failure on a URL other than the client URL is not reported to the listener.
        page.fail("http://localhost/x", -6, "refused")
        idle()
        assertTrue(listener.events.isEmpty())
        // A failure of the client URL itself reports its code and description and opens the retry
        // dialog.
        page.fail(SingularityConstants.SINGULARITY_IFRAME_CLIENT_URL, -2, "net::ERR_NAME_NOT_RESOLVED")
        idle()
        assertEquals(listOf("error -2 net::ERR_NAME_NOT_RESOLVED"), listener.events)
        val retry = dialogButton(R.id.s9y_generic_dialog_btn_positive) as TextView
        assertEquals("Retry", retry.text.toString())
        // Loading another URL first means the lastUrl check below passes only if Retry loads the
        // client URL again.
        SingularitySDKInitializer.singularityWebView!!.loadUrl("about:blank")
        retry.performClick()
        idle()
        // Retry clears the stored loading error and leaves the screen open.
        assertNull(SingularitySDKInitializer.singularityLoadingError.value)
        assertEquals(SingularityConstants.SINGULARITY_IFRAME_CLIENT_URL, page.lastUrl)
        assertFalse(login.isFinishing)

        page.call("showErrorDialog", "Session expired")
        // The error dialog appears only after a delayed post.
        idleFor(500)
        assertEquals("Session expired", (dialogButton(R.id.s9y_generic_dialog_txt_message) as TextView).text.toString())
        val okay = dialogButton(R.id.s9y_generic_dialog_btn_positive) as TextView
        assertEquals("Okay", okay.text.toString())
        // Unlike Retry, the error dialog's button closes the login screen.
        okay.performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun dialogCloseIcons() {
        initSdk()
        val login = openLogin()
        login.showRetryDialog()
        val retryDialog = ShadowDialog.getLatestDialog()
        // The close icon of the retry dialog only dismisses the dialog.
        dialogButton(R.id.s9y_generic_dialog_iv_close).performClick()
        assertFalse(retryDialog.isShowing)
        assertFalse(login.isFinishing)
        login.showErrorDialog("Oops")
        // The close icon of the error dialog also finishes the screen.
        dialogButton(R.id.s9y_generic_dialog_iv_close).performClick()
        assertTrue(login.isFinishing)
    }
}
