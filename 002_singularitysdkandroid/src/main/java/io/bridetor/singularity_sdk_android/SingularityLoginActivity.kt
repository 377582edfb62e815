package io.bridetor.singularity_sdk_android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

class SingularityLoginActivity : AppCompatActivity() {
    var webView: WebView? = null
    var loader: ProgressBar? = null

    class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun getUserInfo(user: String) {
            val sharedPreferences = (mContext as SingularityLoginActivity).getPreferences(0) ?: return
            val editor = sharedPreferences.edit()
            editor.putString(SingularityConstants.SINGULARITY_USER, user)
            editor.apply()
            val userMap = SingularityUtils.jsonStringToMap(user)
            SingularitySDKInitializer.listener?.onGetSingularityUserInfo(userMap)
        }

        @JavascriptInterface
        fun onBackPressed() {
            (mContext as SingularityLoginActivity).runOnUiThread {
                (mContext as SingularityLoginActivity).finish()
            }
            SingularitySDKInitializer.listener?.onSingularityClose()
        }

        @JavascriptInterface
        fun onSingularityLogout() {
            val sharedPreferences = (mContext as SingularityLoginActivity).getPreferences(0) ?: return
            val editor = sharedPreferences.edit()
            editor.putString(SingularityConstants.SINGULARITY_USER, "")
            editor.apply()
            SingularitySDKInitializer.listener?.onSingularityLogout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        val userAgent = System.getProperty("http.agent")
        val defaultUserAgent = SingularityConstants.DEFAULT_USER_AGENT
        webView = findViewById<WebView>(R.id.webview)
        loader = findViewById(R.id.progress_bar)
        loader?.visibility = View.VISIBLE
        configureWebView(this, webView!!, userAgent)
        webView?.loadUrl(getURL())
    }

    fun getURL(): String {
        val environment = SingularitySDKInitializer.configParams?.get(SingularityConstants.SingularityConfigs.ENVIRONMENT) as? Int
        return if(environment == SingularityConstants.SingularityEnvironment.SingularityProductionEnvironment) {
            SingularityConstants.SINGULARITY_PROD_URL
        } else {
            SingularityConstants.SINGULARITY_SANDBOX_URL
        }
    }

    fun openProfile() {
        webView?.evaluateJavascript(
            "window.__gamePay(\"event\",\"open\");"
        ) { result: String? -> Log.d("LogName", result!!)
        }
    }

    private fun configureWebView(context: Context, webView: WebView, userAgent: String) {
        val webSettings: WebSettings = webView.settings
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.setMediaPlaybackRequiresUserGesture(false)
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        webView.addJavascriptInterface(WebAppInterface(this), "SingularityMobileSdk")
        webSettings.userAgentString = userAgent
        webSettings.setSaveFormData(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loader?.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                val url = request?.url
                if (url?.scheme == "market") {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    startActivity(intent)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                loader?.visibility = View.GONE
                if (Build.VERSION.SDK_INT >= 23) {
                    SingularitySDKInitializer.listener?.onSingularityError(error?.description.toString(), error?.errorCode)
                } else {
                    SingularitySDKInitializer.listener?.onSingularityError(null, null)
                }
                finish()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val newWebView = WebView(this@SingularityLoginActivity)
                newWebView.settings.javaScriptEnabled = true
                newWebView.settings.setSupportZoom(true)
                newWebView.settings.builtInZoomControls = true
                newWebView.settings.pluginState = WebSettings.PluginState.ON
                newWebView.settings.setSupportMultipleWindows(true)
                view!!.addView(newWebView)
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()
                newWebView.settings.userAgentString = userAgent
                newWebView.webViewClient = SingularityLoginActivityNewWindowClient(this@SingularityLoginActivity, newWebView)
                return true
            }
        }
    }
}
