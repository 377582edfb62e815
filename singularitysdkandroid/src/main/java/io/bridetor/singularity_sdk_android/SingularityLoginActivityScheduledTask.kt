/*
 * Passes work from the Timer thread to the main looper, because WebView views must be changed and
 * destroyed on the main thread.
 */
package io.bridetor.singularity_sdk_android

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import java.util.TimerTask

class SingularityLoginActivityScheduledTask(val view: WebView?, private val newWebView: WebView): TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post(
            SingularityLoginActivityPageRunnable(view, newWebView)
        )
    }

}
