/*
 * On the main thread, removes the popup from its parent and schedules its destruction 500 ms
 * later.
 */
package io.bridetor.singularity_sdk_android

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

class SingularityLoginActivityPageRunnable(val view: WebView?, private val newWebView: WebView): Runnable {
    override fun run() {
        // Clearing the transition makes the removal immediate instead of animated.
        view?.layoutTransition = null
        view?.removeView(newWebView)
        Handler(Looper.getMainLooper()).postDelayed(
            SingularityLoginActivityCleanupRunnable(newWebView),
            500
        )
    }
}
