/*
 * Detaches all child views from a popup WebView, then destroys it.
 */
package io.bridetor.singularity_sdk_android

import android.webkit.WebView

class SingularityLoginActivityCleanupRunnable(private val newWebView: WebView): Runnable {
    override fun run() {
        newWebView.removeAllViews()
        newWebView.destroy()
    }

}
