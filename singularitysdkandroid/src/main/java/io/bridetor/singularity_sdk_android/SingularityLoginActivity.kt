/*
 * Shows the SDK's shared WebView full screen and links it with the Coinbase Wallet SDK and with
 * outside apps. SingularitySDKInitializer starts it, sometimes with a serialized
 * SingularityActions extra that onCreate reads and handleAction runs: a Coinbase personal or typed
 * signature, or a chain-switch deep link. Between onStart and onStop it is subscribed on EventBus,
 * so SingularityEvent messages can start social login, wallet deep links, the Coinbase handshake,
 * transactions and typed signing. Coinbase requests go through client.makeRequest, and the
 * wallet's reply URI comes back through launcher to client.handleResponse. Results go to
 * SingularitySDKInitializer.listener, back into the page, or to both.
 */
package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.request.Action
import com.coinbase.android.nativesdk.message.request.RequestContent
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.google.gson.Gson
import io.bridetor.singularity_sdk_android.app.SingularityConstants
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorCodes
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorMessages
import io.bridetor.singularity_sdk_android.coinbase.CoinbaseManager
import io.bridetor.singularity_sdk_android.coinbase.CoinbaseNativeTransactionModel
import io.bridetor.singularity_sdk_android.coinbase.CoinbaseNonNativeTransactionModel
import io.bridetor.singularity_sdk_android.model.Wallet
import io.bridetor.singularity_sdk_android.model.WebPageLoadingErrorData
import io.bridetor.singularity_sdk_android.ui.dialogs.GenericDialogType
import io.bridetor.singularity_sdk_android.ui.dialogs.GenericDialogVh
import io.bridetor.singularity_sdk_android.utils.CustomTabManager
import io.bridetor.singularity_sdk_android.utils.ErrorObjectsToJson
import io.bridetor.singularity_sdk_android.utils.SingularityActions
import io.bridetor.singularity_sdk_android.utils.SingularityEvent
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import io.bridetor.singularity_sdk_android.webview.WebViewManager
import io.sentry.Sentry
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Intent extra key; the activity writes and reads the same text as literals in three places, so a
 * change must touch the constant and all three literals.
 */
const val SINGULARITY_ACTIONS = "singularity_actions"

class SingularityLoginActivity : AppCompatActivity() {

    private var llMain: LinearLayoutCompat? = null
    private var progressBar: LottieAnimationView? = null
    /**
     * Wallet description handed to CoinbaseManager when the client is built, and passed along to
     * every Coinbase helper below.
     */
    val wallet = Wallet.defaultCoinbaseWalletData
    /**
     * Built in onCreate, before onStart registers for the events whose handlers use it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var client: CoinbaseWalletSDK
    /**
     * Registered in onCreate through the activity-result API, which must happen before the
     * activity reaches STARTED; it launches the intents passed to processIntent's lambda.
     */
    lateinit var launcher : ActivityResultLauncher<Intent>
    /**
     * Set from the intent extra in onCreate; null when the activity was started without an action.
     */
    private var singularityAction: SingularityActions? = null

    /**
     * The returned lambda reads launcher only when invoked, so it can be given to CoinbaseManager
     * before launcher is assigned, as long as no intent is launched during that call.
     */
    fun processIntent(): (Intent) -> Unit = { intent: Intent ->
        launcher.launch(intent)
    }

    companion object {

        /**
         * Shared by every instance of the activity; onStart sets it and onStop clears it.
         */
        var isActive : Boolean = false

        /**
         * Actions travel as Serializable extras. A null action leaves the extra out, so onCreate
         * reads null and handleAction does nothing for that start.
         */
        internal fun callingIntent(callingActivity: Activity, action: SingularityActions? = null): Intent {
            val intent = Intent(callingActivity, SingularityLoginActivity::class.java)
            action?.let {
                intent.putExtra("singularity_actions", it)
            }
            return intent
        }
    }

    /**
     * Order: transition, content view, Coinbase client, result launcher, WebView attach, LiveData
     * observers, and the pending action last, so handleAction can use both client and launcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The enter transition is set before the content view is created; below API 21 no slide is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val transition = Slide()
            transition.slideEdge = Gravity.RIGHT
            window.enterTransition = transition
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        llMain = findViewById(R.id.sny_ll_main)

        progressBar = findViewById(R.id.s9y_progress_bar)

        // The client gets the application context and the lambda above for launching intents.
        client = CoinbaseManager.getCoinbaseClient(wallet, applicationContext, processIntent())

        launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback {
                // Only a result intent that carries a data URI reaches the client; a cancelled
                // launch or an intent without data is dropped here.
                it.data?.data?.let { it1 -> client.handleResponse(it1) }
            })

        supportActionBar?.hide()
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        // The WebView is shared through SingularityUtils and is built here only if none exists
        // yet.
        if (SingularityUtils.getWebView() == null) {
            WebViewManager.initSingularityWebViews()
        }

        setWebViewParams(SingularityUtils.getWebView())

        // A view can have only one parent, so the shared WebView has to be removed from any
        // earlier layout first; onDestroy does that.
        llMain?.addView(SingularityUtils.getWebView())

        // With this activity as owner, updates arrive only while it is started and the observer is
        // dropped on destroy; a value already set is delivered on subscribe, so the spinner
        // matches the current load.
        SingularitySDKInitializer.singularityLoadingState.observe(this, {
            loadingVisibility(it)
        })

        // A stored error is delivered again on each new observation, which is why the retry button
        // posts null before reloading.
        SingularitySDKInitializer.singularityLoadingError.observe(this, {
            errorVisibility(it)
        })

        // API 33 offers a typed getSerializableExtra; older releases use the untyped one with a
        // safe cast, so an extra of another type becomes null instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getSerializableExtra(
                "singularity_actions",
                SingularityActions::class.java
            )
                ?.let { singularityAction = it }
        } else {
            singularityAction = intent?.getSerializableExtra("singularity_actions") as? SingularityActions
        }

        // Runs on each creation; a recreated activity gets the same intent and runs the action
        // again.
        handleAction()

    }

    /**
     * Typed signing with a chainId sends the chain switch and the signature in one request;
     * without one it sends only the signature. Any other action type does nothing here.
     */
    private fun handleAction() {
        singularityAction?.let {
            if(it is SingularityActions.SignCoinbasePersonalMessage) {
                getSignedCoinbasePersonalMessage(wallet, client, it.message)
            } else if(it is SingularityActions.SignCoinbaseTypedMessage) {
                if(it.chainId!=null) {
                    switchCoinbaseChainAndGetTypedMessage(wallet, client, it.chainId, it.message)
                } else {
                    getSignedCoinbaseTypedMessage(wallet, client, it.message)
                }
            } else if(it is SingularityActions.SwitchChain) {
                // Uri.parse does not validate, so a malformed string still reaches ACTION_VIEW and
                // can end in the no-wallet-app error.
                fireActionView(Uri.parse(it.uri))
            }
        }
    }

    /**
     * The handshake runs only when this activity's preferences hold no stored account; with stored
     * data the method returns without calling the page or the listener.
     */
    private fun startCoinbaseWalletLogin() {

        // getPreferences is scoped to this activity class, so the stored account lives in a file
        // of its own.
        val sharedPreferences = getPreferences(MODE_PRIVATE) ?: return
        val oldUserData = sharedPreferences.getString("SingularityCoinbaseUserData", "")

        if(oldUserData.isNullOrEmpty())
            handleHandShake(wallet, client)

    }

    /**
     * Asks the wallet for its accounts; success stores the account and reports it to the page, and
     * failure is handled inside the callback.
     */
    private fun handleHandShake(
        wallet: Wallet,
        client: CoinbaseWalletSDK
    ) {

        val handShakeActions = listOf(Web3JsonRPC.RequestAccounts().action())

        val callBack: (Result<List<ActionResult>>, Account?) -> Unit = { result, account ->

            if (result.isSuccess && account != null) {
                // getOrThrow cannot throw here because isSuccess was checked first.
                handleHandShakeSuccess(result.getOrThrow(), handShakeActions, account, wallet)
            } else {
                // On a failed handshake the error is reported to the listener with code 1012 and
                // the activity closes. A handshake that gives no account, as when the wallet
                // declines eth_requestAccounts, fails like one that gives an error.
                Sentry.captureException(result.exceptionOrNull() ?: IllegalStateException("No account in the handshake"))
                SingularitySDKInitializer.listener
                    ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                finishAfterTransition()
            }
        }

        // The callback runs later, when the client has the wallet's answer; this method returns at
        // once.
        client.initiateHandshake(handShakeActions, callBack)
    }

    /**
     * Persists the account as JSON under the key the handshake check reads, then passes chain,
     * network id and address to the page's onCoinbaseWalletConnected as quoted strings.
     */
    private fun handleHandShakeSuccess(
        actionResults: List<ActionResult>,
        handShakeActions: List<Action>,
        account: Account?,
        wallet: Wallet
    ) {

        val sharedPreferences = getPreferences(MODE_PRIVATE) ?: return
        // Gson would write a null account as the text null; the handshake callback calls this only
        // with a non-null account.
        val userDataString = Gson().toJson(account)

        with(sharedPreferences.edit()) {
            val key = "SingularityCoinbaseUserData"
            putString(key, userDataString)
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so a later read in this process sees the value.
            apply()
        }

        // A null field of the account is rendered by the template as the text null inside the
        // quotes.
        SingularityUtils.getWebView()?.loadUrl(
            "javascript:window.SingularityMobile.onCoinbaseWalletConnected(" +
                    "'${account?.chain}','${account?.networkId}','${account?.address}'" +
                    ")"
        )

    }

    /**
     * Requests a personal signature from Coinbase Wallet and closes the activity after reporting a
     * decoded signature, an error result, a request failure or an exception.
     */
    private fun getSignedCoinbasePersonalMessage(wallet: Wallet, client: CoinbaseWalletSDK, message: String) {
        val actions = listOf(
            Web3JsonRPC.PersonalSign(
                "",
                message
            ).action()
        )
        val request = RequestContent.Request(
            actions
        )
        // A Result is either a failure or a success, so only one of the two blocks below runs.
        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            it.getOrNull()?.let {
                try {
                    // One action was sent, so only the first result is read; an empty list throws
                    // IndexOutOfBoundsException, and malformed JSON from signatureFrom throws too,
                    // both reported through the catch.
                    val responseData = it[0]
                    if (responseData is ActionResult.Result) {
                        val signedMessage = responseData.value
                        SingularitySDKInitializer.listener
                            ?.onSignatureReceived(signatureFrom(signedMessage))
                        finishAfterTransition()
                    } else if(responseData is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase personal sign error",
                            hashMapOf(
                                "error_code" to responseData.code,
                                "error_message" to responseData.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(responseData)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        finishAfterTransition()
                    }
                } catch (ex: Exception) {
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            }
        }
    }

    /**
     * Signs typed data with eth_signTypedData_v4 for the logged-in address, handling the reply
     * like the personal signature above.
     */
    private fun getSignedCoinbaseTypedMessage(wallet: Wallet, client: CoinbaseWalletSDK, message: String, ) {

        val loggedInUserWalletPublicAddress = SingularityUtils.getLoggedInUserPublicAddress()

        // isNullOrBlank also rejects a whitespace-only address; the method then returns with no
        // request, no listener call, and the activity left open.
        if(loggedInUserWalletPublicAddress.isNullOrBlank())
            return

        val actions = listOf(
            Web3JsonRPC.SignTypedDataV4(
                loggedInUserWalletPublicAddress,
                message
            ).action()
        )
        val request = RequestContent.Request(
            actions
        )
        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            it.getOrNull()?.let {
                try {
                    val responseData = it[0]
                    if (responseData is ActionResult.Result) {
                        val signedMessage = responseData.value
                        SingularitySDKInitializer.listener
                            ?.onSignatureReceived(signatureFrom(signedMessage))
                        finishAfterTransition()
                    } else if(responseData is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase typed message sign error",
                            hashMapOf(
                                "error_code" to responseData.code,
                                "error_message" to responseData.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(responseData)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        finishAfterTransition()
                    }
                } catch (ex: Exception) {
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            }
        }
    }

    /**
     * Sends the chain switch and the typed signature as one request; the reply is read with index
     * 0 as the switch result and index 1 as the signature.
     */
    private fun switchCoinbaseChainAndGetTypedMessage(wallet: Wallet, client: CoinbaseWalletSDK, chainId: String, message: String, ) {

        val loggedInUserWalletPublicAddress = SingularityUtils.getLoggedInUserPublicAddress()

        if(loggedInUserWalletPublicAddress.isNullOrBlank())
            return

        // The switch is listed before the signature, matching the order the results are read in
        // below.
        val actions = listOf(
            Web3JsonRPC.SwitchEthereumChain(chainId).action(),
            Web3JsonRPC.SignTypedDataV4(
                loggedInUserWalletPublicAddress,
                message
            ).action()
        )
        val request = RequestContent.Request(
            actions
        )

        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            it.getOrNull()?.let {
                try {
                    // With fewer than two results the indexing throws and the catch reports it. A
                    // switch error is reported first, and the signature result is still checked
                    // after it.
                    val switchChainResultData = it[0]
                    val responseDataForSign = it[1]
                    if (switchChainResultData is ActionResult.Result) {
                        val data = switchChainResultData.value
                    } else if(switchChainResultData is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase typed sign error - switch chain",
                            hashMapOf(
                                "error_code" to switchChainResultData.code,
                                "error_message" to switchChainResultData.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(switchChainResultData)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        finishAfterTransition()
                    }
                    if (responseDataForSign is ActionResult.Result) {
                        val signedMessage = responseDataForSign.value
                        SingularitySDKInitializer.listener
                            ?.onSignatureReceived(signatureFrom(signedMessage))
                        finishAfterTransition()
                    } else if(responseDataForSign is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase typed sign error - signing error",
                            hashMapOf(
                                "error_code" to responseDataForSign.code,
                                "error_message" to responseDataForSign.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(responseDataForSign)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        finishAfterTransition()
                    }
                } catch (ex: Exception) {
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    finishAfterTransition()
                }
            }
        }
    }

    /**
     * Serves typed signing driven by the page: unlike the methods above it keeps the activity open
     * and sends the outcome to the page through WebViewManager, adding listener calls on errors
     * and, when a switch was sent, on the signature.
     */
    private fun switchCoinbaseChainAndGetTypedMessageForMetaTransaction(wallet: Wallet, client: CoinbaseWalletSDK, chainId: String, message: String, ) {

        val loggedInUserWalletPublicAddress = SingularityUtils.getLoggedInUserPublicAddress()

        if(loggedInUserWalletPublicAddress.isNullOrBlank())
            return

        // Mutable so the switch can be put in front; the signature stays the last action either
        // way.
        val actions = mutableListOf(
            Web3JsonRPC.SignTypedDataV4(
                loggedInUserWalletPublicAddress,
                message
            ).action()
        )

        // Example: chainId "5" gives [switch, sign] and two results; "" or "undefined" gives
        // [sign] alone and one result, the case the size check below tells apart.
        if(chainId.isNotBlank() && chainId!="undefined") {
            actions.add(0,
                Web3JsonRPC.SwitchEthereumChain(chainId).action()
            )
        }

        val request = RequestContent.Request(
            actions
        )

        // On request failure the page is told signing failed and the listener gets an error, while
        // the activity stays open.
        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    WebViewManager.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            it.getOrNull()?.let {
                try {
                    // The result count stands for the request shape: one means signature only, and
                    // any other count is read as switch then signature.
                    if(it.size == 1) {
                        val responseDataForSign = it[0]
                        if (responseDataForSign is ActionResult.Result) {
                            val signedMessage = responseDataForSign.value
                            WebViewManager.signatureReceivedFromCoinbaseMobileForTypedMessage(signedMessage)
                        } else if(responseDataForSign is ActionResult.Error) {
                            WebViewManager.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()
                            SingularityUtils.logSentryEvent("Coinbase typed sign error - signing error",
                                hashMapOf(
                                    "error_code" to responseDataForSign.code,
                                    "error_message" to responseDataForSign.message,
                                    "error_object" to ErrorObjectsToJson.objectToJson(responseDataForSign)
                                ))
                            SingularitySDKInitializer.listener
                                ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        }
                    } else {
                        val switchChainResultData = it[0]
                        val responseDataForSign = it[1]
                        if (switchChainResultData is ActionResult.Result) {
                            val data = switchChainResultData.value
                        } else if(switchChainResultData is ActionResult.Error) {
                            SingularityUtils.logSentryEvent("Coinbase typed sign error - switch chain",
                                hashMapOf(
                                    "error_code" to switchChainResultData.code,
                                    "error_message" to switchChainResultData.message,
                                    "error_object" to ErrorObjectsToJson.objectToJson(switchChainResultData)
                                ))
                            SingularitySDKInitializer.listener
                                ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        }
                        if (responseDataForSign is ActionResult.Result) {
                            val signedMessage = responseDataForSign.value
                            WebViewManager.signatureReceivedFromCoinbaseMobileForTypedMessage(signedMessage)
                            // Here the page gets the raw JSON result and the listener the decoded
                            // signature; the single-action branch above tells only the page.
                            SingularitySDKInitializer.listener?.onSignatureReceived(signatureFrom(signedMessage))
                        } else if(responseDataForSign is ActionResult.Error) {
                            WebViewManager.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()
                            SingularityUtils.logSentryEvent("Coinbase typed sign error - signing error",
                                hashMapOf(
                                    "error_code" to responseDataForSign.code,
                                    "error_message" to responseDataForSign.message,
                                    "error_object" to ErrorObjectsToJson.objectToJson(responseDataForSign)
                                ))
                            SingularitySDKInitializer.listener
                                ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        }
                    }
                } catch (ex: Exception) {
                    WebViewManager.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            }
        }
    }

    /**
     * Switches the chain and sends a transaction in one request; the transaction result or failure
     * goes to the page through WebViewManager, errors also go to the listener, and the activity
     * stays open.
     */
    private fun switchCoinbaseChainAndExecuteNativeTransaction(wallet: Wallet, client: CoinbaseWalletSDK, chainId: String, txData: CoinbaseNativeTransactionModel) {

        // The switch action and SendTransaction both take chainId as the page gives it: the
        // Coinbase SDK takes chain ids as integer strings, and the wallet answers a bad one.
        // String templates turn null fields of txData into the text "null", not into a missing
        // value.
        val actions = listOf(
            Web3JsonRPC.SwitchEthereumChain(chainId).action(true),
            Web3JsonRPC.SendTransaction(
                "${txData.from}",
                "${txData.to}",
                "${txData.value}",
                "${txData.data}",
                null,
                null,
                null,
                null,
                null,
                chainId
            ).action()
        )

        val request = RequestContent.Request(
            actions
        )

        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    WebViewManager.coinbaseNativeTransactionFailed()
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            it.getOrNull()?.let {
                try {
                    // Index 0 is read as the switch result and index 1 as the transaction; a
                    // switch error is reported, and the transaction result is still handled after
                    // it.
                    val switchChainResultData = it[0]
                    val responseDataForSign = it[1]
                    if (switchChainResultData is ActionResult.Result) {
                        val data = switchChainResultData.value
                    } else if(switchChainResultData is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase switchCoinbaseChainAndExecuteNativeTransaction error - switch chain",
                            hashMapOf(
                                "error_code" to switchChainResultData.code,
                                "error_message" to switchChainResultData.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(switchChainResultData)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    }
                    if (responseDataForSign is ActionResult.Result) {
                        val signedMessage = responseDataForSign.value
                        // The raw result value is passed on; unlike the signing paths it is not
                        // decoded by signatureFrom.
                        WebViewManager.coinbaseNativeTransactionHashReceived(signedMessage)
                    } else if(responseDataForSign is ActionResult.Error) {
                        WebViewManager.coinbaseNativeTransactionFailed()
                        SingularityUtils.logSentryEvent("Coinbase switchCoinbaseChainAndExecuteNativeTransaction error - signing error",
                            hashMapOf(
                                "error_code" to responseDataForSign.code,
                                "error_message" to responseDataForSign.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(responseDataForSign)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    }
                } catch (ex: Exception) {
                    WebViewManager.coinbaseNativeTransactionFailed()
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            }
        }
    }

    /**
     * Same request shape as the native path, but outcomes go to the page's approval-flow calls in
     * WebViewManager.
     */
    private fun switchCoinbaseChainAndExecuteNonNativeTransaction(wallet: Wallet, client: CoinbaseWalletSDK, chainId: String, data: CoinbaseNonNativeTransactionModel) {

        // The sender is the logged-in user's address rather than a field of data. nonce, gasPrice
        // and gasLimit are passed through as given, and chainId too, as in the native transaction
        // path.
        val actions = listOf(
            Web3JsonRPC.SwitchEthereumChain(chainId).action(true),
            Web3JsonRPC.SendTransaction(
                "${SingularityUtils.getLoggedInUserPublicAddress()}",
                "${data.to}",
                "${data.value}",
                "${data.data}",
                data.nonce,
                data.gasPrice,
                null,
                null,
                data.gasLimit,
                chainId
            ).action()
        )

        val request = RequestContent.Request(
            actions
        )

        client.makeRequest(request) {
            it.exceptionOrNull()
                ?.let { it1 ->
                    WebViewManager.coinbaseMobileApprovalErrorForNonNativeTransaction()
                    Sentry.captureException(it1)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            it.getOrNull()?.let {
                try {
                    val switchChainResultData = it[0]
                    val responseDataForSign = it[1]
                    if (switchChainResultData is ActionResult.Result) {
                        val data = switchChainResultData.value
                    } else if(switchChainResultData is ActionResult.Error) {
                        SingularityUtils.logSentryEvent("Coinbase switchCoinbaseChainAndExecuteNativeTransaction error - switch chain",
                            hashMapOf(
                                "error_code" to switchChainResultData.code,
                                "error_message" to switchChainResultData.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(switchChainResultData)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    }
                    if (responseDataForSign is ActionResult.Result) {
                        val signedMessage = responseDataForSign.value
                        // The raw result value goes to the page undecoded.
                        WebViewManager.handleApprovalFlowCoinbaseMobileTxHashReceived(signedMessage)
                    } else if(responseDataForSign is ActionResult.Error) {
                        WebViewManager.coinbaseMobileApprovalErrorForNonNativeTransaction()
                        SingularityUtils.logSentryEvent("Coinbase switchCoinbaseChainAndExecuteNativeTransaction error - signing error",
                            hashMapOf(
                                "error_code" to responseDataForSign.code,
                                "error_message" to responseDataForSign.message,
                                "error_object" to ErrorObjectsToJson.objectToJson(responseDataForSign)
                            ))
                        SingularitySDKInitializer.listener
                            ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    }
                } catch (ex: Exception) {
                    WebViewManager.coinbaseMobileApprovalErrorForNonNativeTransaction()
                    Sentry.captureException(ex)
                    SingularitySDKInitializer.listener
                        ?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                }
            }
        }
    }

    /**
     * The wallet's results are JSON texts, so a signature comes as a quoted string. The page calls
     * take it as it is; the listener gets the signature itself.
     */
    private fun signatureFrom(value: String): String = Gson().fromJson(value, String::class.java)

    /**
     * EventBus calls this on the main thread and only while the activity is registered, that is
     * between onStart and onStop; events posted while it is stopped are not delivered here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SingularityEvent?) {

        when(event) {
            is SingularityEvent.StartSocialLogin -> {
                // Opens a custom tab for the chosen login method.
                CustomTabManager.startCustomTabForSocialLogin(this, event.loginMethod)
            }
            is SingularityEvent.OnBackPressed -> {
                finishAfterTransition()
            }
            is SingularityEvent.OnWebViewError -> {
                finishAfterTransition()
            }
            is SingularityEvent.StartWalletConnectLogin -> {
                // A URL that no installed app handles ends as the no-wallet-app error through
                // fireActionView.
                fireActionView(event.url)
            }
            is SingularityEvent.InitCoinBaseLogin -> {
                startCoinbaseWalletLogin()
            }
            is SingularityEvent.ShowErrorDialog -> {
                showErrorDialog(event.message)
            }
            is SingularityEvent.OnSignatureReceived -> {
                // The text undefined is skipped and the activity stays open; any other value goes
                // to the listener as it is and closes the activity.
                if(event.signature!="undefined") {
                    SingularitySDKInitializer.listener
                        ?.onSignatureReceived(event.signature)
                    finishAfterTransition()
                }
            }
            is SingularityEvent.HandleCoinbaseRawTransaction -> {
                val chainId = event.chainId
                // Gson throws JsonSyntaxException on malformed txData, and no catch surrounds this
                // parse.
                val txData = Gson().fromJson(event.txData, CoinbaseNativeTransactionModel::class.java)
                switchCoinbaseChainAndExecuteNativeTransaction(wallet, client, chainId, txData)
            }
            is SingularityEvent.HandleCoinbaseRawTransactionNonNative -> {
                val chainId = event.chainId
                val txData = Gson().fromJson(event.txData, CoinbaseNonNativeTransactionModel::class.java)
                switchCoinbaseChainAndExecuteNonNativeTransaction(wallet, client, chainId, txData)
            }
            is SingularityEvent.HandleCoinbaseTransactionTypeMessageSigning -> {
                // chainId is passed unchecked; the called method drops the switch for blank or
                // undefined values.
                switchCoinbaseChainAndGetTypedMessageForMetaTransaction(wallet, client, event.chainId, event.data)
            }
            is SingularityEvent.OpenCctUrl -> {
                CustomTabManager.showChromeCustomTabForUri(this, event.url)
            }
            // The parameter is nullable, so null needs its own branch, which does nothing.
            null -> {}
        }
    }

    /**
     * A null URI does nothing. When no installed app handles the URI, the listener hears that no
     * wallet app was found.
     */
    private fun fireActionView(uri: Uri?) {
        uri?.let {
            val intent = Intent(Intent.ACTION_VIEW, it)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Sentry.captureException(e)
                SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.NO_WALLET_APP_FOUND, SingularityErrorCodes.NO_WALLET_APP_FOUND_ERROR_CODE)
            }
        }
    }

    /**
     * Makes the WebView fill the container; LinearLayoutCompat params match the parent it is added
     * to next.
     */
    private fun setWebViewParams(mWebView: WebView?) {
        mWebView?.layoutParams = LinearLayoutCompat.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * INVISIBLE keeps the container and WebView laid out while hidden, so the page keeps its size
     * during loading; the spinner is GONE when not in use.
     */
    private fun loadingVisibility(show: Boolean) {
        if(show) {
            llMain?.visibility = View.INVISIBLE
            SingularityUtils.getWebView()?.visibility = View.INVISIBLE
            progressBar?.visibility = View.VISIBLE
        } else {
            llMain?.visibility = View.VISIBLE
            SingularityUtils.getWebView()?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Only a non-null error opens the dialog; the null the retry button posts reaches this
     * observer and is ignored.
     */
    private fun errorVisibility(data : WebPageLoadingErrorData?) {
        data?.let {
            showRetryDialog()
            // The spinner is hidden once the dialog is shown, so a failed load does not leave it
            // on screen.
            progressBar?.visibility = View.GONE
        }
    }

    fun showRetryDialog() {

        val onPositive = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            // postValue hands the values to the main thread later; the error is cleared before
            // loading is set so the dialog does not reopen, then the client URL is reloaded in the
            // shared WebView.
            SingularitySDKInitializer.singularityLoadingError.postValue(null)
            SingularitySDKInitializer.singularityLoadingState.postValue(true)
            SingularityUtils.getWebView()?.loadUrl(SingularityConstants.SINGULARITY_IFRAME_CLIENT_URL)
        }

        // Dismissing with the negative button leaves the failed page as it is.
        val onNegative = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }

        GenericDialogVh(
            this,
            null,
            "Oops, something went wrong. Please click below to retry.",
            null,
            onPositive,
            onNegative,
            GenericDialogType.ERROR_RETRY
        ).show()

    }

    /**
     * Both buttons dismiss and then close the activity, so any answer ends the flow.
     */
    fun showErrorDialog(errorMessage: String) {

        val onPositive = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finishAfterTransition()
        }

        val onNegative = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finishAfterTransition()
        }

        GenericDialogVh(
            this,
            null,
            errorMessage,
            R.string.okay,
            onPositive,
            onNegative,
            GenericDialogType.ERROR_MESSAGE
        ).show()
    }

    override fun onStart() {
        super.onStart()
        isActive = true
        // EventBus throws when a subscriber registers twice, so register and unregister run once
        // each per start–stop cycle.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        isActive = false
        EventBus.getDefault().unregister(this)
    }

    /**
     * Each resume, including the return from a wallet app or custom tab, calls the page's
     * closeWalletConnectDialog after 100 ms; the try covers only the scheduling, not the delayed
     * call.
     */
    override fun onResume() {
        super.onResume()
        try { Handler(Looper.getMainLooper()).postDelayed({
            SingularityUtils.getWebView()?.loadUrl("javascript:closeWalletConnectDialog()")
        }, 100L) } catch (ignored: java.lang.Exception) {
            Sentry.captureException(ignored)
        }
    }

    /**
     * Handles an intent delivered to the running instance that carries tokens in its data URI; any
     * parsing error goes to Sentry and the page is not called.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        try {
            // The tokens arrive in the URI fragment; replacing '#' with '?' turns them into query
            // parameters. Example: a URI ending in #access_token=a&id_token=b ends in
            // ?access_token=a&id_token=b, giving a and b. A missing parameter gives null, which
            // the template writes as 'null'.
            val tokenParams = Uri.parse("${intent?.data}".replace("#", "?"))
            val accessToken = escapeForJs(tokenParams.getQueryParameter("access_token"))
            // id_token is read by parsing the same rewritten text a second time.
            val idToken = escapeForJs(Uri.parse("${intent?.data}".replace("#", "?")).getQueryParameter("id_token"))
            SingularityUtils.getWebView()?.loadUrl(
                "javascript:window.SingularityMobile.onAuthTokenReceived('$accessToken','$idToken')"
            )
        } catch (ignored: Exception) {
            Sentry.captureException(ignored)
        }

    }

    // Escapes a value for a single-quoted string inside a javascript: URL
    private fun escapeForJs(value: String?): String? =
        value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("%", "\\u0025")

    /**
     * Runs window.__gamePay with the arguments event and open in the page; the callback receives
     * the script's result as JSON text and only logs it.
     */
    fun openProfile() {
        SingularityUtils.getWebView()?.evaluateJavascript(
            "window.__gamePay(\"event\",\"open\");",
            ValueCallback {
                Log.d("LogName", it)
            }
        )
    }

    /**
     * The shared WebView is detached before destruction so a later instance can add it to its own
     * layout; a failure is reported to Sentry, not thrown.
     */
    override fun onDestroy() {

        try {
            llMain?.removeView(SingularityUtils.getWebView())
        } catch (ignored: Exception) {
            Sentry.captureException(ignored)
        }

        super.onDestroy()
    }

}
