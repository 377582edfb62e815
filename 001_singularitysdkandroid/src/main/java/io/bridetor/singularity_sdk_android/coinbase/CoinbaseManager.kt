package io.bridetor.singularity_sdk_android.coinbase

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.RequestContent
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC
import com.coinbase.android.nativesdk.message.response.ActionResult

import io.bridetor.singularity_sdk_android.model.Wallet

class CoinbaseManager {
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
         * Sends exactly one personal-sign action. The result reaches only the callback, and the
         * function itself returns Unit.
         */
        fun getSignedCoinbasePersonalMessage(wallet: Wallet, client: CoinbaseWalletSDK, message: String) {
            val request = (Web3JsonRPC.PersonalSign(
                "",
                message
            ) as Web3JsonRPC ).action()
            client.makeRequest(
                RequestContent.Request(actions = listOf(request))
            ) { result: Result<List<ActionResult>> ->
                result.fold(
                    onSuccess = { actions ->
                        val signResponse = (actions[0] as ActionResult.Result).value
                    },
                    onFailure = { error ->
                    }
                )
            }
        }
    }
}
