/*
 * Models each event as one case of a sealed hierarchy: data classes for cases with a payload and
 * singleton objects for those without, so a when over SingularityEvent can cover every case
 * without an else branch.
 */
package io.bridetor.singularity_sdk_android.utils

import android.net.Uri

import androidx.annotation.Keep

@Keep
sealed class SingularityEvent {
    data class StartSocialLogin(val loginMethod: String) : SingularityEvent()

    object OnBackPressed : SingularityEvent()

    /**
     * Either field may be null, so handlers must cope with a missing message or code.
     */
    data class OnWebViewError(val errorMessage: String?, val errorCode: Int?): SingularityEvent()

    data class StartWalletConnectLogin(val url: Uri?) : SingularityEvent()

    data class ShowErrorDialog(val message: String) : SingularityEvent()

    object InitCoinBaseLogin : SingularityEvent()

    data class OnSignatureReceived(val signature: String) : SingularityEvent()

    data class HandleCoinbaseRawTransaction(val chainId: String, val txData: String) : SingularityEvent()

    data class HandleCoinbaseRawTransactionNonNative(val chainId: String, val txData: String) : SingularityEvent()

    data class HandleCoinbaseTransactionTypeMessageSigning(val chainId: String, val data: String) : SingularityEvent()

    data class OpenCctUrl(val url: Uri) : SingularityEvent()
}
