/*
 * Exposes callbacks that the page in the SDK's WebView calls through the JavaScript bridge, which
 * Android invokes on a background thread. Each method either writes user state to the preferences
 * from SingularityUtils.getPref and notifies SingularitySDKInitializer.listener, or wraps the call
 * as a SingularityEvent posted on the default EventBus for native screens. The signature, error
 * and transaction calls are re-posted from the main looper after 500 ms, while the other posts
 * happen on the calling bridge thread. The held appContext is used only for toasts.
 */
package io.bridetor.singularity_sdk_android.webview

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.utils.SingularityEvent
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import io.sentry.Sentry
import org.greenrobot.eventbus.EventBus

/**
 * This class contains all js <-> android interface definitions
 */
@Suppress("unused", "DEPRECATION")
internal class WebAppInterface(private val appContext: Context) {
    /**
     * Stores the raw user JSON under the key that SingularityUtils.getUserDataJson reads, then
     * passes the parsed map to the listener. With no app context, nothing is saved and the
     * listener is not called.
     */
    @JavascriptInterface
    fun getUserInfo(user: String) {
        val pref = SingularityUtils.getPref()
        if (pref != null) {
            pref.edit().putString("SingularityUser", user).apply()
            val map = SingularityUtils.jsonStringToMap(user)

            SingularitySDKInitializer.listener?.onGetSingularityUserInfo(map)
        }
    }

    @JavascriptInterface
    fun onBackPressed() {
        EventBus.getDefault().post(SingularityEvent.OnBackPressed)
        SingularitySDKInitializer.listener?.onSingularityClose()
    }

    /**
     * Both keys are overwritten with empty strings rather than removed, so getUserDataJson later
     * returns "" instead of null. The listener fires only when preferences were available.
     */
    @JavascriptInterface
    fun onSingularityLogout() {
        val pref = SingularityUtils.getPref()
        if (pref != null) {
            pref.edit().putString("SingularityUser", "").putString("SingularityCoinbaseUserData", "").apply()
            SingularitySDKInitializer.listener?.onSingularityLogout()
        }
    }

    @JavascriptInterface
    fun onSocialLoginButtonClicked(loginMethod: String) {
        EventBus.getDefault().post(SingularityEvent.StartSocialLogin(loginMethod))
    }

    @JavascriptInterface
    fun initCoinbaseLogin() {
        EventBus.getDefault().post(SingularityEvent.InitCoinBaseLogin)
    }

    @JavascriptInterface
    fun showShortToast(message: String) {
        Toast.makeText(this.appContext, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun onSignatureReceived(signature: String) {
        try {
            // The post runs on the main thread after 500 ms. The try covers only scheduling, so
            // anything thrown later inside the runnable is not caught here.
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault().post(SingularityEvent.OnSignatureReceived(signature))
            }, 500)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    @JavascriptInterface
    fun showErrorDialog(message: String) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault().post(SingularityEvent.ShowErrorDialog(message))
            }, 500)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    @JavascriptInterface
    fun handleCoinbaseRawTransaction(chainId: String, txData: String) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault()
                    .post(SingularityEvent.HandleCoinbaseRawTransaction(chainId, txData))
            }, 500)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    @JavascriptInterface
    fun coinbaseRawTransaction(chainId: String, txData: String) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault().post(
                    SingularityEvent.HandleCoinbaseRawTransactionNonNative(
                        chainId, txData
                    )
                )
            }, 500)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }

    }

    @JavascriptInterface
    fun getTypedMessageSignedFromCoinbase(chainId: String, data: String) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault()
                    .post(SingularityEvent.HandleCoinbaseTransactionTypeMessageSigning(chainId, data))
            }, 500)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    @JavascriptInterface
    fun initSuccessful() {
        // Only the init callback is told; nothing goes on EventBus for this step.
        SingularitySDKInitializer.initCallback?.onInitSuccessful()
    }

    @JavascriptInterface
    fun openCctUrl(url: String) {
        // Uri.parse does not validate, so a malformed string still produces a Uri object and the
        // event is posted anyway.
        EventBus.getDefault().post(SingularityEvent.OpenCctUrl(Uri.parse(url)))
    }
}
