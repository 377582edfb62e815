/*
 * Holds from, to, data and value as nullable strings, each null unless given.
 */
package io.bridetor.singularity_sdk_android.coinbase

import androidx.annotation.Keep

@Keep
data class CoinbaseNativeTransactionModel(
    val from: String?=null,
    val to: String?=null,
    val data: String?=null,
    val value: String?=null
)
