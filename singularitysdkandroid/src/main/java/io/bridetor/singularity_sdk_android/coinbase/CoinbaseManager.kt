/*
 * Builds a Coinbase Wallet SDK client for one wallet and uses it to ask that wallet for a
 * personal-sign signature. getCoinbaseClient is called first, and its client is then passed to
 * getSignedCoinbasePersonalMessage. The outcome comes back later through the makeRequest callback
 * and goes to SingularitySDKInitializer.listener, not to the caller. When the listener is null,
 * the outcome is dropped silently.
 */
package io.bridetor.singularity_sdk_android.coinbase

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.RequestContent
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC
import com.coinbase.android.nativesdk.message.response.ActionResult

import com.google.gson.Gson

import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorCodes
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityErrorMessages
import io.bridetor.singularity_sdk_android.model.Wallet
import io.sentry.Sentry

class CoinbaseManager {
    /**
     * These functions keep no state of their own; the only shared value is the client that one
     * returns and the other takes.
     */
    companion object {
        /**
         * The wallet's url becomes the callback URI and its packageName picks the target wallet
         * app. openIntent is how the SDK launches it.
         */
        fun getCoinbaseClient(
            wallet: Wallet,
            context: Context,
            openIntent: (Intent) -> Unit
        ): CoinbaseWalletSDK {
            val callbackUri = Uri.parse(wallet.url)
            return CoinbaseWalletSDK(
                callbackUri,
                context,
                wallet.packageName,
                openIntent
            )
        }

        /**
         * Sends exactly one personal-sign action. The function returns Unit; the listener gets the
         * signature, or error 1012 when the wallet declines or the request fails.
         */
        fun getSignedCoinbasePersonalMessage(wallet: Wallet, client: CoinbaseWalletSDK, message: String) {
            // action() turns the PersonalSign call into the single action placed in the request
            // list below.
            val request = Web3JsonRPC.PersonalSign(
                "",
                message
            ).action()
            // The callback runs after the wallet answers, and only actions[0] is read because the
            // request holds one action.
            client.makeRequest(
                RequestContent.Request(actions = listOf(request))
            ) { result: Result<List<ActionResult>> ->
                result.fold(
                    onSuccess = { actions ->
                        val signResponse = (actions[0] as? ActionResult.Result)?.value
                        if (signResponse != null) {
                            // Gson reads signResponse as JSON text, so a quoted value such as
                            // "0xab" comes out as 0xab.
                            SingularitySDKInitializer.listener
                                ?.onSignatureReceived(Gson().fromJson(signResponse, String::class.java))
                        } else {
                            // This branch handles any first entry that is not ActionResult.Result,
                            // or one whose value is null; unlike onFailure, nothing is sent to
                            // Sentry here.
                            SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                        }
                    },
                    onFailure = { error ->
                        Sentry.captureException(error)
                        SingularitySDKInitializer.listener?.onSingularityError(SingularityErrorMessages.UNKNOWN_ERROR_MESSAGE, SingularityErrorCodes.UNKNOWN_ERROR_CODE)
                    }
                )
            }
        }
    }
}
