/*
 * Reads a serialized network action from its launch intent and asks the ViewModel to create a
 * transaction from the action's JSON request data and hash. It then watches the ViewModel's
 * LiveData. An error state or a FAILURE status reports ERROR_INITIALIZING_TRANSACTION to the SDK
 * listener and closes the screen. A successful result is turned back into JSON and handed with the
 * transaction type to WebViewManager.transactionFlow, after the login activity has been started.
 * The ViewModel keeps the request state, so a recreated activity reuses it rather than sending the
 * request again.
 */
package io.bridetor.singularity_sdk_android.network

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import io.bridetor.singularity_sdk_android.R
import io.bridetor.singularity_sdk_android.SingularityLoginActivity
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorCodes
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorMessages
import io.bridetor.singularity_sdk_android.network.core.ViewState
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionRequest
import io.bridetor.singularity_sdk_android.network.model.SingularityNetworkActions
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import io.bridetor.singularity_sdk_android.webview.WebViewManager
import io.sentry.Sentry

/**
 * Intent extra key used both by callingIntent to write the action and by retrieveAction to read it
 * back.
 */
const val SINGULARITY_NETWORK_ACTIONS = "singularity_network_actions"

class SingularityNetworkActivity : AppCompatActivity() {

    /**
     * The viewModels() delegate keeps this ViewModel across configuration changes, which the null
     * check in onCreate depends on.
     */
    private val viewModel: SingularityNetworkViewModel by viewModels()
    /**
     * Stays null when the extra is missing or holds something other than a
     * SingularityNetworkActions.
     */
    private var singularityAction: SingularityNetworkActions? = null

    companion object {
        fun callingIntent(
            callingActivity: Activity, action: SingularityNetworkActions? = null
        ): Intent {
            val intent = Intent(callingActivity, SingularityNetworkActivity::class.java)
            // Without an action the extra stays absent, and processAction then reports a null action.
            action?.let { intent.putExtra(SINGULARITY_NETWORK_ACTIONS, it) }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_singularity_network)

        // The theme may supply no action bar, so it is only hidden when one exists.
        if (supportActionBar != null) {
            supportActionBar?.hide()
        }

        // Changing status bar color to black
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        // Order matters: the action must be read and the observer attached before processAction
        // starts the request. A recreated activity whose ViewModel already holds the request's
        // state only observes it, so the transaction is not requested twice.
        retrieveAction()
        initObservers()
        if (viewModel.createTransactionRequest.value == null) processAction()
    }

    private fun processAction() {
        // An action that is neither null nor CreateSingularityTransaction reaches the empty else
        // branch, which sends no request and leaves the activity open.
        when (singularityAction) {
            is SingularityNetworkActions.CreateSingularityTransaction -> {
                try {
                    val actionData = singularityAction as SingularityNetworkActions.CreateSingularityTransaction
                    val gson = Gson()
                    // A parse or request exception goes to Sentry and to the listener as 1013.
                    val requestData = gson.fromJson(actionData.requestData, CreateTransactionRequest::class.java)
                    // The hash goes to the ViewModel unchanged, next to the parsed request.
                    val hash = actionData.requestDataHash
                    viewModel.createTransaction(requestData, hash)
                } catch (e: Exception) {
                    Sentry.captureException(e)
                    SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.ERROR_INITIALIZING_TRANSACTION, SingularityErrorCodes.ERROR_INITIALIZING_TRANSACTION)
                    finish()
                }
            }

            null -> {
                SingularityUtils.logSentryEvent("null_network_action_received")
                SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.ERROR_INITIALIZING_TRANSACTION, SingularityErrorCodes.ERROR_INITIALIZING_TRANSACTION)
                finish()
            }

            else -> {}
        }
    }

    private fun retrieveAction() {
        // API 33 and later use the typed overload. Older versions use the untyped one with a safe
        // cast, so an extra of the wrong type leaves the action null instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getSerializableExtra(
                SINGULARITY_NETWORK_ACTIONS,
                SingularityNetworkActions::class.java
            )?.let {
                singularityAction = it
            }
        } else {
            intent?.getSerializableExtra(SINGULARITY_NETWORK_ACTIONS)?.let {
                singularityAction = it as? SingularityNetworkActions
            }
        }
    }

    private fun initObservers() {
        // The observer is tied to this activity's lifecycle. After recreation, LiveData sends it
        // the latest stored state again.
        viewModel.createTransactionRequest.observe(this) {
            when (it) {
                is ViewState.Loading -> {}
                is ViewState.Error -> {
                    // notify callback with error
                    SingularitySDKInitializer.listener?.onSingularityError(
                        SingularityErrorMessages.ERROR_INITIALIZING_TRANSACTION,
                        SingularityErrorCodes.ERROR_INITIALIZING_TRANSACTION
                    )
                    finish()
                }

                is ViewState.Data -> {
                    try {
                        // Only the exact string "FAILURE" counts as failure. Any other status goes
                        // down the success path.
                        if (it.data.status == "FAILURE") {
                            // notify callback with error
                            SingularitySDKInitializer.listener?.onSingularityError(
                                it.data.error?.errorMessage,
                                SingularityErrorCodes.ERROR_INITIALIZING_TRANSACTION
                            )
                            finish()
                            // Returning here skips the login and transaction steps below.
                            return@observe
                        }

                        // extracting action data
                        // A different action type makes this cast throw, and the catch below sends
                        // that to Sentry.
                        val actionData =
                            singularityAction as SingularityNetworkActions.CreateSingularityTransaction
                        val transactionType = actionData.transactionType
                        val transactionData = it.data
                        // The response is serialized back to a JSON string because transactionFlow
                        // takes the data as a string.
                        val transactionDataJson = Gson().toJson(transactionData)

                        // start login activity
                        val intent = Intent(this, SingularityLoginActivity::class.java)
                        // No shared elements are passed, so the transition applies only to the
                        // window's content.
                        val options =
                            ActivityOptions.makeSceneTransitionAnimation(this)
                        startActivity(intent, options.toBundle())

                        // initiate transaction flow
                        WebViewManager.transactionFlow(transactionType, transactionDataJson)

                        // finish action
                        finish()
                    } catch (e: Exception) {
                        // An exception here is only logged. The listener is not told and the
                        // activity is not finished.
                        Sentry.captureException(e)
                    }
                }
            }
        }
    }
}
