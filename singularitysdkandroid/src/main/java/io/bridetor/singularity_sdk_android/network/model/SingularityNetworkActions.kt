/*
 * Sealed Serializable set of network actions, so a when over it is exhaustive; Keep guards it
 * during code shrinking.
 */
package io.bridetor.singularity_sdk_android.network.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
sealed class SingularityNetworkActions : Serializable {
    data class CreateSingularityTransaction(val requestData: String, val requestDataHash: String, val transactionType: String): SingularityNetworkActions()
}
