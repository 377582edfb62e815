/*
 * Handles navigation inside a popup WebView opened during login. Links with the wc scheme go to an
 * external app through an ACTION_VIEW intent. If no app can handle the link, the SDK listener
 * receives an error and the activity finishes. When a page finishes loading on the auth resume
 * URL, a timer starts a task that posts work to the main thread. That work removes the popup from
 * its parent and later destroys it.
 */
package io.bridetor.singularity_sdk_android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.Timer

import kotlin.concurrent.schedule

internal open class SingularityLoginActivityNewWindowClient(
    private val activity: SingularityLoginActivity?,
    private val newWebView: WebView
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        try {
            val scheme = request?.url?.scheme
            if (scheme == "wc") {
                activity?.startActivity(Intent(Intent.ACTION_VIEW, request?.url))
                // Returning true stops the WebView from loading the wc link itself.
                return true
            }
        } catch (e: ActivityNotFoundException) {
            SingularitySDKInitializer.listener?.onSingularityError(
                SingularityConstants.SingularityErrorMessages.NO_WALLET_APP_FOUND,
                SingularityConstants.SingularityErrorCodes.NO_WALLET_APP_FOUND_ERROR_CODE
            )
            activity?.finish()
        }
        // Other schemes, and a failed wallet launch, fall through to the default handling.
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Once the login popup returns to the auth resume page, detach and destroy it
        if (url != null && url.contains("https://auth-tenant.example/authorize/resume?state=")
        ) {
            val timer = Timer()
            // The parent is null if the popup is not inside a WebView, and removal is then
            // skipped.
            val task = SingularityLoginActivityScheduledTask(newWebView.parent as? WebView, newWebView)
            // The timer's thread ends once its single task has run
            timer.schedule(100) { task.run(); timer.cancel() }
        }
        super.onPageFinished(view, url)
    }
}
