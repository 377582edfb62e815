package io.bridetor.singularity_sdk_android.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the SDK's web page, which cannot be had here: under Robolectric no JavaScript runs.
 * It calls the bridge object that the SDK registered on its WebView as the page's script would,
 * plays what the WebView reports of the page (finished, failed, a link, a popup), and reads back
 * the javascript: URLs and scripts that the SDK loads.
 */
class PageStandIn(private val webView: WebView) {

    /** The last URL the SDK loaded into the WebView, javascript: URLs included. */
    val lastUrl: String? get() = shadowOf(webView).lastLoadedUrl

    /** The last script the SDK evaluated in the WebView. */
    val lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

    /** Calls a method of the bridge registered as SingularityMobileSdk, as the page's script does. */
    fun call(method: String, vararg args: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("SingularityMobileSdk")
            ?: error("no bridge registered as SingularityMobileSdk")
        val target = bridge.javaClass.methods.first {
            it.name == method && it.parameterCount == args.size &&
                it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        target.isAccessible = true
        target.invoke(bridge, *args)
    }

    /** The page has finished loading. */
    fun finish(view: WebView = webView, url: String? = view.url ?: lastUrl) {
        shadowOf(view).webViewClient.onPageFinished(view, url)
    }

    /** Loading the page failed with the WebView's error code and description. */
    fun fail(url: String, code: Int, description: String) {
        shadowOf(webView).webViewClient.onReceivedError(webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription(): CharSequence = description
        })
    }

    /** A link the page (or a popup of it) follows; true when the SDK took it over. */
    fun follow(url: String, view: WebView = webView): Boolean =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url))

    /** The page opens a popup window; returns the WebView that the SDK made for it. */
    fun openPopup(): WebView {
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        check(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        return transport.webView
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
