/*
 * Creates, configures and drives the one WebView that the SDK stores in
 * SingularitySDKInitializer.singularityWebView. initSingularityWebViews builds it from the
 * application context, passes it through configureWebView, sets singularityLoadingState to true
 * and loads the client page. The WebViewClient installed by configureWebView sets that state back
 * to false when a page finishes or when a non-ignored load error is reported. The WebChromeClient
 * sends page console output to Sentry and opens popup windows as child WebViews. The remaining
 * functions call page functions by loading javascript: URLs into the WebView returned by
 * SingularityUtils.getWebView(), and do nothing when that returns null.
 */
package io.bridetor.singularity_sdk_android.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.bridetor.singularity_sdk_android.SingularityCustomLoginPlatform
import io.bridetor.singularity_sdk_android.SingularityLoginActivity
import io.bridetor.singularity_sdk_android.SingularityLoginActivityNewWindowClient
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.app.SingularityConstants
import io.bridetor.singularity_sdk_android.model.WebPageLoadingErrorData
import io.bridetor.singularity_sdk_android.utils.ErrorObjectsToJson
import io.bridetor.singularity_sdk_android.utils.SingularityEvent
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import io.sentry.Breadcrumb
import io.sentry.Sentry
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class WebViewManager {
    companion object {

        /**
         * Page scripts reach WebAppInterface through a global object with exactly this name, so
         * the page and the SDK must agree on it.
         */
        private const val INTERFACE_NAME = "SingularityMobileSdk"

        /**
         * Returns without creating a WebView when appContext is null. Otherwise it replaces any
         * earlier instance stored in singularityWebView.
         */
        fun initSingularityWebViews() {
            val context = SingularitySDKInitializer.appContext ?: return
            // The JVM's HTTP agent string becomes the user agent of both the main view and every
            // popup created in onCreateWindow.
            val userAgent = System.getProperty("http.agent")
            SingularitySDKInitializer.singularityWebView = WebView(context)

            SingularitySDKInitializer.singularityWebView?.let {
                configureWebView(context, it, userAgent)
                // The loading flag is set before loadUrl, so observers see true before
                // onPageFinished or onReceivedError posts false.
                SingularitySDKInitializer.singularityLoadingState.postValue(true)

                SingularitySDKInitializer.singularityWebView?.loadUrl(SingularityConstants.SINGULARITY_IFRAME_CLIENT_URL)
            }
        }

        fun configureWebView(context: Context, webView: WebView, userAgent: String) {
            val settings = webView.settings

            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.javaScriptEnabled = true
            settings.allowContentAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Multiple-window support together with automatic window opening is what makes
            // window.open in the page call onCreateWindow below. Without it, popups would load
            // into this same view.
            settings.setSupportMultipleWindows(true)
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.databaseEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mediaPlaybackRequiresUserGesture = false
            // This is a static, process-wide switch that applies to every WebView in the app. Here
            // it is on only when the host app is built debuggable.
            WebView.setWebContentsDebuggingEnabled(
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )

            // Methods of WebAppInterface become callable from page JavaScript. WebView invokes
            // them on its own background thread, not on the main thread.
            webView.addJavascriptInterface(WebAppInterface(context), INTERFACE_NAME)
            settings.userAgentString = userAgent
            settings.saveFormData = true

            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This runs after every finished page load, reloads included, so open() is
                    // sent each time. It goes to the WebView from SingularityUtils.getWebView(),
                    // not to the view parameter.
                    SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityEvent.open()")
                    SingularitySDKInitializer.singularityLoadingState.postValue(false)
                }

                // Routing works by scheme: market opens an external activity, wc is dispatched
                // after a delay, and every other URL is left to the default behaviour, which loads
                // it in this view.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    if (request?.url?.scheme == "market") {
                        // The context is the application's, so the store opens in a new task
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, request?.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: ActivityNotFoundException) {
                            Sentry.captureException(e)
                        }
                        // True is returned whether or not an activity was found, so the WebView
                        // never tries to load the market URL itself.
                        return true
                    }
                    if (request?.url?.scheme == "wc") {
                        try {
                            // The check of SingularityLoginActivity.isActive runs when the 1000 ms
                            // delay ends, not when the URL arrives. The try only covers
                            // scheduling, so exceptions thrown inside the runnable are not caught
                            // here.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (SingularityLoginActivity.isActive) {
                                    EventBus.getDefault().post(
                                        SingularityEvent.StartWalletConnectLogin(
                                            request?.url
                                        )
                                    )
                                } else {
                                    // When the request has no URL, toString on the null value
                                    // passes the text "null" to the listener.
                                    SingularitySDKInitializer.listener?.onSwitchChainRequested(request?.url.toString())
                                }
                            }, 1000)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Returning the default (null) lets every resource load from the network
                    // unchanged.
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // This callback fires for sub-resources as well as the main document. So any
                    // failed request, such as an image, goes through the reporting below.
                    super.onReceivedError(view, request, error)
                    val eventLogHashMap = hashMapOf<String, Any?>()

                    if (request != null) {
                        eventLogHashMap["request"] = ErrorObjectsToJson.objectToJson(request)
                    }
                    if (error != null) {
                        eventLogHashMap["error"] = ErrorObjectsToJson.objectToJson(error)
                    }
                    // Every error is logged to Sentry first. The "request" and "error" keys are
                    // present only for non-null arguments.
                    SingularityUtils.logSentryEvent("WebView Client Page Loading Error", eventLogHashMap)

                    // Example: a request to host localhost failing with ERROR_CONNECT is only
                    // logged. The same error on any other host clears the loading flag, publishes
                    // WebPageLoadingErrorData and notifies the listener.
                    if (request?.url?.host == "localhost" && error?.errorCode == WebViewClient.ERROR_CONNECT) {
                        // do nothing
                    } else {
                        SingularitySDKInitializer.singularityLoadingState.postValue(false)
                        SingularitySDKInitializer.singularityLoadingError.postValue(
                            WebPageLoadingErrorData(
                                request,
                                error
                            )
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // If the error is null, description.toString() turns the null into the
                            // text "null", and the code is null.
                            SingularitySDKInitializer.listener?.onSingularityError(
                                error?.description.toString(),
                                error?.errorCode
                            )
                        } else {
                            SingularitySDKInitializer.listener?.onSingularityError(null, null)
                        }
                    }
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Every console message, at any level, becomes a Sentry breadcrumb. Messages
                    // at ERROR level are also sent as a separate event.
                    val breadcrumb = Breadcrumb()
                    breadcrumb.message = consoleMessage?.message()

                    if (consoleMessage != null) {
                        breadcrumb.setData(
                            "message_object",
                            ErrorObjectsToJson.objectToJson(consoleMessage)
                        )
                    }
                    Sentry.addBreadcrumb(breadcrumb)

                    // Equality with a non-null enum value smart-casts consoleMessage to non-null
                    // inside this branch.
                    if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        SingularityUtils.logSentryEvent(
                            consoleMessage.message(),
                            hashMapOf(
                                "message_object" to ErrorObjectsToJson.objectToJson(
                                    consoleMessage
                                )
                            )
                        )
                    }

                    // The default return value of false leaves the message to WebView's normal
                    // console handling.
                    return super.onConsoleMessage(consoleMessage)
                }

                // The child WebView is added as a subview of the opener and then handed back
                // through WebViewTransport. transport.webView must be set before sendToTarget,
                // which binds the page's new window to the child. resultMsg is asserted non-null,
                // so a null message throws.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    val childWebView = WebView(context)
                    childWebView.settings?.javaScriptEnabled = true
                    childWebView.settings?.setSupportZoom(true)
                    childWebView.settings?.builtInZoomControls = true
                    childWebView.settings?.pluginState = WebSettings.PluginState.ON
                    childWebView.settings?.setSupportMultipleWindows(true)
                    view?.addView(childWebView)

                    val transport: WebView.WebViewTransport =
                        resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = childWebView
                    resultMsg.sendToTarget()
                    // The user agent is set after the transport is sent, before any URL is loaded
                    // into the child.
                    childWebView.settings?.userAgentString = userAgent

                    // The popup closes itself once it reaches the auth resume page
                    val loginActivity = (view?.parent as? View)?.context as? SingularityLoginActivity
                    // loginActivity is null whenever the opener's parent is not a View or its
                    // context is not a SingularityLoginActivity. The null is passed to the
                    // superclass as is.
                    childWebView.webViewClient = object : SingularityLoginActivityNewWindowClient(loginActivity, childWebView) {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // In a popup, a wc URL always goes to EventBus after 500 ms, whatever
                            // isActive is. A URL whose text contains privacy-policy or
                            // terms-of-service anywhere, for example a path ending in
                            // /terms-of-service, is posted as OpenCctUrl and not loaded.
                            try {
                                if (request?.url?.scheme == "wc") {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        EventBus.getDefault().post(
                                            SingularityEvent.StartWalletConnectLogin(
                                                request?.url
                                            )
                                        )
                                    }, 500)
                                    return true
                                }

                                val requestUrl = request?.url?.toString()

                                if (requestUrl?.contains("privacy-policy") == true ||
                                    requestUrl?.contains("terms-of-service") == true
                                ) {
                                    request?.url?.let {
                                        EventBus.getDefault().post(
                                            SingularityEvent.OpenCctUrl(
                                                it
                                            )
                                        )
                                    }
                                    return true
                                }
                            } catch (e: ActivityNotFoundException) {
                                // The missing-wallet error is reported three ways: to Sentry, to
                                // the listener, and as an OnWebViewError event. Execution then
                                // falls through to the superclass.
                                Sentry.captureException(e)
                                SingularitySDKInitializer.listener?.onSingularityError(
                                    SingularityConstants.SingularityErrorMessages.NO_WALLET_APP_FOUND,
                                    SingularityConstants.SingularityErrorCodes.NO_WALLET_APP_FOUND_ERROR_CODE
                                )
                                EventBus.getDefault().post(
                                    SingularityEvent.OnWebViewError(
                                        SingularityConstants.SingularityErrorMessages.NO_WALLET_APP_FOUND,
                                        SingularityConstants.SingularityErrorCodes.NO_WALLET_APP_FOUND_ERROR_CODE
                                    )
                                )
                            }
                            // Reached for URLs that neither branch claims, and after a caught
                            // exception, so SingularityLoginActivityNewWindowClient decides those
                            // cases.
                            return super.shouldOverrideUrlLoading(view, request)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            // Popup errors are only logged. Unlike the main client, they leave the
                            // loading state, the error data and the listener untouched.
                            super.onReceivedError(view, request, error)
                            val eventLogHashMap = hashMapOf<String, Any?>()

                            if (request != null) {
                                eventLogHashMap["request"] = ErrorObjectsToJson.objectToJson(request)
                            }
                            if (error != null) {
                                eventLogHashMap["error"] = ErrorObjectsToJson.objectToJson(error)
                            }
                            SingularityUtils.logSentryEvent("Web Popup Client Page Loading Error", eventLogHashMap)
                        }
                    }
                    // True tells WebView the new window was supplied. The message has already been
                    // sent to its target above.
                    return true
                }
            }
        }

        fun logout() {
            // Like every bridge call below, this takes effect only when getWebView() returns a
            // view, and the page must define the called function.
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityEvent.logout()")
        }

        fun requestPersonalSignature(message: String) {
            // Quoted and escaped so that quotes or line breaks in the message stay inside the JS string literal
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityEvent.requestPersonalSignature(${JSONObject.quote(message)})")
        }

        fun requestTypedSignature(message: String) {
            // The message is inserted as raw JavaScript, so it must already be a valid expression.
            // For example, {"a":1} gives requestTypedSignature({"a":1}).
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.requestTypedSignature($message)")
        }

        fun transactionFlow(type: String, data: String) {
            // type is wrapped in double quotes and data is inserted raw. For example, type send
            // with data {} gives transactionFlow("send", {}).
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.transactionFlow(\"$type\", $data)")
        }

        fun coinbaseNativeTransactionHashReceived(txHash: String) {
            // txHash is inserted without quotes, so the caller must pass it as a JavaScript
            // literal, for example already wrapped in quotes.
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.coinbaseNativeTransactionHashReceived($txHash)")
        }

        fun coinbaseNativeTransactionFailed() {
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.coinbaseNativeTransactionFailed()")
        }

        fun handleApprovalFlowCoinbaseMobileTxHashReceived(txHash: String) {
            // As in the other hash calls, the argument goes into the script unquoted.
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.handleApprovalFlowCoinbaseMobileTxHashReceived($txHash)")
        }

        fun signatureReceivedFromCoinbaseMobileForTypedMessage(txHash: String) {
            // The parameter named txHash is inserted unquoted here too.
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.signatureReceivedFromCoinbaseMobileForTypedMessage($txHash)")
        }

        fun coinbaseMobileApprovalErrorForNonNativeTransaction() {
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.coinbaseMobileApprovalErrorForNonNativeTransaction()")
        }

        fun coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction() {
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityMobile.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()")
        }

        fun customLogin(
            loginPlatform: SingularityCustomLoginPlatform,
            accessToken: String?,
            idToken: String?
        ) {
            // The platform value and each non-null token are wrapped in single quotes, and a null
            // token becomes the literal null. Example: idToken abc and accessToken null give
            // {idToken: 'abc', accessToken: null}.
            SingularityUtils.getWebView()?.loadUrl("javascript:window.SingularityEvent.customAuth('${loginPlatform.value}', {idToken: ${idToken?.let { "'$it'" }}, accessToken: ${accessToken?.let { "'$it'" }}})")
        }
    }
}
