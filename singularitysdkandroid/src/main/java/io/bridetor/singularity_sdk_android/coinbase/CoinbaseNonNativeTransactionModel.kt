/*
 * Holds to, data, value, gasLimit and gasPrice as nullable strings plus a nullable Int nonce, all
 * null by default, with no from field.
 */
package io.bridetor.singularity_sdk_android.coinbase

import androidx.annotation.Keep

@Keep
data class CoinbaseNonNativeTransactionModel(
    val to: String? = null,
    val data: String? = null,
    val value: String? = null,
    val nonce: Int? = null,
    val gasLimit: String? = null,
    val gasPrice: String? = null
)
