/*
 * Holds the SDK's process-wide configuration and callbacks and is the host app's entry point.
 * initializeSingularity stores context and params, then sets up Sentry, the Retrofit client and
 * the WebViews. Later calls open SingularityLoginActivity, or SingularityNetworkActivity for
 * transactions, sometimes carrying a SingularityActions extra and sometimes also driving the
 * WebView through WebViewManager. The activity reports results to the listener set here and
 * observes the two LiveData fields for its loading and retry UI. Signing requests are routed by
 * the logged-in user's wallet mode and by whether the user came through Coinbase Wallet.
 */
package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import io.bridetor.singularity_sdk_android.app.SingularityConstants
import io.bridetor.singularity_sdk_android.model.TypedMessageModel
import io.bridetor.singularity_sdk_android.model.WebPageLoadingErrorData
import io.bridetor.singularity_sdk_android.network.SingularityNetworkActivity
import io.bridetor.singularity_sdk_android.network.model.SingularityNetworkActions
import io.bridetor.singularity_sdk_android.network.retrofit.RetrofitClient
import io.bridetor.singularity_sdk_android.utils.ErrorObjectsToJson
import io.bridetor.singularity_sdk_android.utils.SingularityActions
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import io.bridetor.singularity_sdk_android.webview.WebViewManager
import io.sentry.android.core.SentryAndroid

/**
 * Everything here lives as long as the app process, so a value set by one caller is seen by every
 * later caller.
 */
@Suppress("UNCHECKED_CAST", "unused")
object SingularitySDKInitializer {
    /**
     * Set by initializeSingularity; initSentry and initRetrofit do nothing while it is null.
     */
    var appContext: Context? = null
    /**
     * Assigned only when initRetrofit runs with a context; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var retrofitClient: RetrofitClient
    var singularityWebView: WebView? = null

    /**
     * Observed by SingularityLoginActivity: true hides the WebView and shows the spinner; the
     * retry dialog posts true.
     */
    val singularityLoadingState: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Observed by the activity; a non-null value opens the retry dialog, and the retry button
     * resets it to null.
     */
    val singularityLoadingError: MutableLiveData<WebPageLoadingErrorData> = MutableLiveData()

    /**
     * The single receiver of results; setSingularityListener, two startLogin overloads and
     * customLogin replace it, and a null passed to customLogin keeps the current one.
     */
    var listener: SingularityListener? = null
    var configParams: Map<String, Any>? = null

    /**
     * Re-read from SingularityUtils on every access; userId is null unless the map holds a String
     * under userId, so a numeric id also gives null.
     */
    val userData: Map<*, *>? get() = SingularityUtils.getUserData()
    val userId: String? get() = userData?.get("userId") as? String

    /**
     * Taken from params by parseParams; a later call without a map sets it back to null.
     */
    var key: String? = null

    fun setSingularityListener(listener: SingularityListener) {
        this.listener = listener
    }

    /**
     * Keeps the current listener and params and opens the activity with a scene transition.
     */
    fun startLogin(activity: Activity) {
        val intent = Intent(activity, SingularityLoginActivity::class.java)
        activity.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    fun startLogin(activity: Activity, listener: SingularityListener) {
        this.listener = listener
        val intent = Intent(activity, SingularityLoginActivity::class.java)
        activity.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    /**
     * Unlike the other overloads it uses startActivityForResult with request code 99 and no scene
     * transition. Params are parsed first, replacing key and configParams.
     */
    fun startLogin(activity: Activity, params: Any?, listener: SingularityListener) {
        this.listener = listener
        parseParams(params)
        val intent = Intent(activity, SingularityLoginActivity::class.java)
        activity.startActivityForResult(intent, 99)
    }

    var initCallback: SingularityInitCallback? = null

    /**
     * Context and callback are stored first because initSentry and initRetrofit read appContext;
     * params are parsed before those steps, and the WebViews are built last.
     */
    fun initializeSingularity(
        appContext: Context,
        params: Any?,
        initCallback: SingularityInitCallback?
    ) {
        this.appContext = appContext
        this.initCallback = initCallback
        parseParams(params)
        initSentry()
        initRetrofit()
        WebViewManager.initSingularityWebViews()
    }

    private fun initRetrofit() {
        appContext?.let { retrofitClient = RetrofitClient(baseUrl = SingularityUtils.getBackendBaseUrl(), context = it) }
    }

    private fun initSentry() {
        appContext?.let { context ->
            SentryAndroid.init(context) { options ->
                options.dsn =
                    "https://SENTRY_PUBLIC_KEY@SENTRY_ORG_ID.ingest.sentry.io/SENTRY_PROJECT_ID"
                // Set tracesSampleRate to 1.0 to capture 100% of transactions for performance monitoring.
                options.tracesSampleRate = 1.0
                options.isEnableUserInteractionTracing = true
                options.environment = SingularityUtils.getCurrentEnvironmentName()
            }
        }
    }

    /**
     * Only a Map is read. Example: a map with "key" to "abc" and "singularityConfig" to a nested
     * map sets key "abc" and that nested map; a non-map, a missing entry or a mistyped one gives
     * null. The inner cast checks only that the value is a Map, not its key or value types.
     */
    private fun parseParams(params: Any?) {
        val paramsMap = params as? Map<*, *>
        this.key = paramsMap?.get("key") as? String
        this.configParams = paramsMap?.get("singularityConfig") as? Map<String, Any>
    }

    fun logout() {
        WebViewManager.logout()
    }

    /**
     * SOCIAL and non-Coinbase WEB3 open the activity and pass the message to the page through
     * WebViewManager; Coinbase WEB3 carries the message in the intent and the activity signs it;
     * any other mode is only logged, so the listener hears nothing.
     */
    fun requestPersonalSignature(activity: Activity, message: String) {
        when (SingularityUtils.getLoggedInUserWalletMode()) {
            SingularityConstants.WalletMode.SOCIAL -> {
                // handle personal sign with singularity in built wallet
                val intent = Intent(activity, SingularityLoginActivity::class.java)
                // startActivity returns before the activity is created, so the WebViewManager call
                // below runs first.
                activity.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                )
                WebViewManager.requestPersonalSignature(message)
            }

            SingularityConstants.WalletMode.WEB3 -> {
                // handle personal sign outside singularity web3 wallet
                if (SingularityUtils.isUserLoggedInWithCoinbaseWallet()) {
                    // Coinbase wallet
                    val intent = SingularityLoginActivity.callingIntent(
                        activity,
                        SingularityActions.SignCoinbasePersonalMessage(message)
                    )
                    activity.startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                } else {
                    // Non Coinbase wallet
                    val intent = Intent(activity, SingularityLoginActivity::class.java)
                    activity.startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                    WebViewManager.requestPersonalSignature(message)
                }
            }

            else -> {
                SingularityUtils.logSentryEvent(
                    "No Wallet Mode for logged in user", hashMapOf(
                        "logged_in_user_wallet_mode" to ErrorObjectsToJson.objectToJson(SingularityUtils.getLoggedInUserWalletMode()),
                        "logged_in_user_data" to ErrorObjectsToJson.objectToJson(SingularityUtils.getUserData())
                    )
                )
            }
        }
    }

    fun requestTypedSignature(activity: Activity, message: String) {
        // Parsed before routing, for every mode; malformed JSON throws JsonSyntaxException to the
        // caller, and Gson gives null for empty input, which the safe calls below turn into a null
        // chainId, making the activity sign without switching chains.
        val data = Gson().fromJson(message, TypedMessageModel::class.java)
        when (SingularityUtils.getLoggedInUserWalletMode()) {
            SingularityConstants.WalletMode.SOCIAL -> {
                // handle typed sign with singularity in built wallet
                val intent = Intent(activity, SingularityLoginActivity::class.java)
                activity.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                )
                WebViewManager.requestTypedSignature(message)
            }

            SingularityConstants.WalletMode.WEB3 -> {
                // handle typed sign outside singularity web3 wallet
                if (SingularityUtils.isUserLoggedInWithCoinbaseWallet()) {
                    // Coinbase wallet
                    val intent = SingularityLoginActivity.callingIntent(
                        activity,
                        SingularityActions.SignCoinbaseTypedMessage(message, data?.domain?.chainId)
                    )
                    activity.startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                } else {
                    // Non Coinbase wallet
                    val intent = Intent(activity, SingularityLoginActivity::class.java)
                    activity.startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                    WebViewManager.requestTypedSignature(message)
                }
            }

            else -> {
                SingularityUtils.logSentryEvent(
                    "No Wallet Mode for logged in user", hashMapOf(
                        "logged_in_user_wallet_mode" to ErrorObjectsToJson.objectToJson(SingularityUtils.getLoggedInUserWalletMode()),
                        "logged_in_user_data" to ErrorObjectsToJson.objectToJson(SingularityUtils.getUserData())
                    )
                )
            }
        }
    }

    /**
     * The uri string is stored in the action, and the activity opens it with ACTION_VIEW; no
     * wallet-mode check is made.
     */
    fun switchChain(activity: Activity, uri: String) {
        val intent = SingularityLoginActivity.callingIntent(
            callingActivity = activity,
            action = SingularityActions.SwitchChain(uri)
        )
        activity.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    fun transactionFlow(
        activity: Activity,
        transactionType: String,
        requestData: String,
        requestDataHash: String
    ) {
        // The request goes to SingularityNetworkActivity, not the login activity; the three
        // strings travel in a CreateSingularityTransaction action.
        val intent = SingularityNetworkActivity.callingIntent(
            callingActivity = activity,
            action = SingularityNetworkActions.CreateSingularityTransaction(
                requestData,
                requestDataHash,
                transactionType
            )
        )
        activity.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    fun customLogin(
        loginPlatform: SingularityCustomLoginPlatform,
        accessToken: String?,
        idToken: String?,
        listener: SingularityListener? = null
    ) {
        // A null listener keeps the one already set; the tokens go to the page through
        // WebViewManager.
        listener?.let {
            this.listener = it
        }
        WebViewManager.customLogin(loginPlatform, accessToken, idToken)
    }
}
