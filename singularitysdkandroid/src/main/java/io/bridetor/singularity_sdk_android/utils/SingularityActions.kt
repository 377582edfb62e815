/*
 * Defines a closed set of serializable actions: signing a personal or typed Coinbase message, or
 * switching chain by URI.
 */
package io.bridetor.singularity_sdk_android.utils

import androidx.annotation.Keep
import java.io.Serializable

@Keep
internal sealed class SingularityActions : Serializable{
    data class SignCoinbasePersonalMessage(val message : String) : SingularityActions()
    data class SignCoinbaseTypedMessage(val message : String, val chainId : String?) : SingularityActions()
    data class SwitchChain(val uri : String) : SingularityActions()
}
